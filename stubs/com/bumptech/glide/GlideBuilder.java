/*
 * Stand-in for Glide's GlideBuilder as GlideConfiguration sees it (a public decodeFormat field),
 * which no served Glide version has. It only holds the chosen decode format.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat decodeFormat = DecodeFormat.DEFAULT;
}
