/*
 * Stand-in for Glide's obfuscated module interface (com.bumptech.glide.d.a), which no served Glide
 * version has: a module that applies its options to a GlideBuilder.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
