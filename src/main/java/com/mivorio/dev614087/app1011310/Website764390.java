package com.mivorio.dev614087.app1011310;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website764390 extends MivorioActivity {
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    final class ContentWebViewClient extends WebViewClient {
    	String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        	// Returning true tells the framework the crash was handled, so the app process is not
        	// killed with it. After this webView is null, and callers that check for null skip it.
        	if (webView != null) {
        		webView.destroy();
        		webView = null;
        	}
        	return true;
        }

    	/**
    	 * Acts only when the failing URL is the page last started, so a failed image or script
    	 * does not blank the whole page. The page is replaced with about:blank, and onPageStarted
    	 * ignores about:blank, so currentUrl still holds the failed page.
    	 */
    	private void showConnectionError(final WebView view, String failingUrl) {
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// The dialog is skipped while the activity is paused or finishing. In that case
				// the page stays blank and the refresh item remains the way back.
				if (resumed && !isFinishing()) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(Website764390.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry reloads currentUrl as it is at click time, which may differ
							// from the URL that failed.
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					final AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			}
		}

		@Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is never stored here, so that retry and refresh return to the real page
            // after an error has blanked the view.
            if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			refreshIcon();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();

			// Clearing history once the blank error page finishes means Back cannot land on it.
			// This also drops every earlier entry.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
        }

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			String requestUrl = request.getUrl().toString();
			showConnectionError(view, requestUrl);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed so nothing is loaded, but it is still recorded as
			// lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				Uri uri = Uri.parse(url);
				return handleUrlOverride(view, uri);
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrlOverride(view, uri);
		}

		/**
		 * lastUrl is recorded before the launch, so it is set even when no activity can take the
		 * intent. A messageId of 0 suppresses the toast. Callers ignore the result and always
		 * report the URL as handled.
		 */
		private boolean launchIntentForAction(String action, Uri uri, int messageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (messageId != 0) {
					Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		private boolean launchIntentForScheme(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.buildIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Order matters. Media URIs are checked before any scheme, and tel links are always
		 * dialed. sms and smsto are handled here only while external handling is off; otherwise
		 * they fall to the external branch below.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			boolean isMediaUri = UrlClassifier.isMediaUri(uri);
			if (isMediaUri) {
				boolean opened = true;
				if (!IntentHelper.openUri(Website764390.this, uri)) {
					opened = false;
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlClassifier.displayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				if (opened) {
					lastUrl = uri.toString();
				} else {
					lastUrl = urlString;
				}
				return true;
			} else if ("tel".equals(scheme)) {
				launchIntentForAction(Intent.ACTION_DIAL, UriBuilderHelper.buildUri(UrlClassifier.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!handleExternalUrls && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForScheme(UriBuilderHelper.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntentForAction(Intent.ACTION_VIEW, UriBuilderHelper.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntentForAction(Intent.ACTION_VIEW, UriBuilderHelper.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntentForAction(Intent.ACTION_VIEW, UriBuilderHelper.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentForAction(Intent.ACTION_VIEW, UriBuilderHelper.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else {
				// In external mode, URLs the classifier keeps are loaded in the WebView (false).
				// All others are handed to another app and consumed (true).
				if (handleExternalUrls) {
					String externalClicksUrl = null;
					Uri externalUri = null;
					try {
						if (UrlClassifier.shouldLoadInWebView(uri)) {
							lastUrl = urlString;
							return false;
						} else {
							externalUri = UriBuilderHelper.toExternalUri(uri);
							externalClicksUrl = externalUri.toString();
							try {
								IntentHelper.openUrl(view.getContext(), externalClicksUrl);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
							}
							lastUrl = externalClicksUrl;
							return true;
						}
					} catch (Exception noIntent) {
					}

					if (UrlClassifier.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlClassifier.shortenUrl(UrlClassifier.displayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					} else if (externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlClassifier.displayUrl(externalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = externalClicksUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlClassifier.displayUrl(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}
					return true;
				} else {
					// Exact string match only. The same asset URL with a file name after the slash
					// goes on to the default branch.
					if ("file:///android_asset/webkit/".equals(urlString)) {
						// Leave this page on the viewer
						return false;
					} else if ("about:blank".equalsIgnoreCase(urlString)) {
						// With external handling off, a click that resolves to about:blank replays
						// the last recorded URL. App-handled schemes are dispatched again through
						// this method and are not loaded, because the WebView cannot show them.
						// Any other URL is loaded into the view again.
						uri = Uri.parse(lastUrl);

						boolean handledLastUrl = false;
						if (uri != null) {
							scheme = uri.getScheme();
							if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
								handledLastUrl = true;
							}
						}

						if (handledLastUrl) {
							handleUrlOverride(view, uri);
						} else {
							view.loadUrl(lastUrl);
						}

						return true;
					}

					// Ordinary http(s) and similar URLs load in the WebView, and lastUrl follows
					// them so a later about:blank can restore them.
					lastUrl = urlString;
					return false;
				}
			}
		}
    }

    final class ContentChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated need, so an estimate of 1,000,000 bytes yields a quota
            // of 2,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            // Both fine and coarse location must already be granted to allow an origin at once.
            // The final false means the answer is not retained for that origin.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website764390.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website764390.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback and origin are kept in fields so onRequestPermissionsResult can
                    // answer them. Request code 1 must match the check there.
                    geoCallback = callback;
                    geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website764390.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website764390.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button asks the system for permission. The negative
                                // button, and the cancel listener below, deny the origin so the
                                // page is not left waiting.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website764390.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Website764390.this);
                        builder.setMessage(message)
                         .setPositiveButton(android.R.string.ok, listener)
                         .setNegativeButton(android.R.string.cancel, listener)
                         .setOnCancelListener(cancelListener)
                         .create()
                         .show();
                    } else {
                        ActivityCompat.requestPermissions(Website764390.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a result for request code 1 with a pending callback is answered here; everything
		// else goes to the superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean allowed = true;
            // An empty result, as when the request is interrupted, counts as a denial. Otherwise
            // every requested permission must be granted.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            } else {
                allowed = false;
            }
            geoCallback.invoke(geoOrigin, allowed, false);
            // Cleared so a later result cannot answer a callback that was already invoked.
            geoCallback = null;
            geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

    WebView webView;
	int adMode = -1;
	private String currentUrl;
	MenuItem refreshItem;
	private boolean resumed;
    private int lastErrorCode = -1;
    private boolean handleExternalUrls = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	protected final void refreshIcon() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and leaves the activity only when there is
        // none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	/**
     * Called when the activity is starting. This is where most initialization
     * should go: calling {@link #setContentView(int)} to inflate the
     * activity's UI, using {@link #findViewById} to programmatically interact
     * with widgets in the UI, calling
     * {@link #managedQuery(android.net.Uri , String[], String, String[], String)} to retrieve
     * cursors for the data being displayed, etc.
     * <p/>
     * <p>You can call {@link #finish} from within this function, in
     * which case onDestroy() will be immediately called without any of the rest
     * of the activity lifecycle ({@link #onStart}, {@link #onResume},
     * {@link #onPause}, etc) executing.
     * <p/>
     * <p><em>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</em></p>
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in {@link #onSaveInstanceState}.  <b><i>Note: Otherwise it is null.</i></b>
     * @see #onStart
     * @see #onSaveInstanceState
     * @see #onRestoreInstanceState
     * @see #onPostCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks the ad mode as not yet loaded.
        if (adMode == -1) {
            adMode = AppInfo.getAdMode(this);
        }

		setToolbarTitle(R.string.Website764390_activity_title);

		// Must come before the getInstance calls in onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ContentChromeClient());

		if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
		}

        webView.setWebViewClient(new ContentWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookies are set only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

		// One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
		// The on-screen zoom buttons stay hidden either way.
		boolean zoomEnabled = true;
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // First tries a viewer for the exact MIME type. If none exists, the URL is opened
                // without a type.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException activityException) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navPage = intent.getStringExtra("com.mivorio.dev614087.app1011310.NAVIGATION_PAGE");
        }
        if (navPage != null && !navPage.equals("")) {
            String url = "file:///android_asset/Website764390" + navPage;
            webView.loadUrl(url);
        } else {
            // Without a navigation page, a recreated activity restores its WebView history, and a
            // fresh start loads the configured content.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website764390_webview_content));
            }
        }

        AdBannerManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.AdPlacementSize.STANDARD);
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in {@link #onCreate} or
     * {@link #onRestoreInstanceState} (the {@link android.os.Bundle} populated by this method
     * will be passed to both).
     * <p/>
     * <p>This method is called before an activity may be killed so that when it
     * comes back some time in the future it can restore its state.  For example,
     * if activity B is launched in front of activity A, and at some point activity
     * A is killed to reclaim resources, activity A will have a chance to save the
     * current state of its user interface via this method so that when the user
     * returns to activity A, the state of the user interface can be restored
     * via {@link #onCreate} or {@link #onRestoreInstanceState}.
     * <p/>
     * <p>Do not confuse this method with activity lifecycle callbacks such as
     * {@link #onPause}, which is always called when an activity is being placed
     * in the background or on its way to destruction, or {@link #onStop} which
     * is called before destruction.  One example of when {@link #onPause} and
     * {@link #onStop} is called and not this method is when a user navigates back
     * from activity B to activity A: there is no need to call {@link #onSaveInstanceState}
     * on B because that particular instance will never be restored, so the
     * system avoids calling it.  An example when {@link #onPause} is called and
     * not {@link #onSaveInstanceState} is when activity B is launched in front of activity A:
     * the system may avoid calling {@link #onSaveInstanceState} on activity A if it isn't
     * killed during the lifetime of B since the state of the user interface of
     * A will stay intact.
     * <p/>
     * <p>The default implementation takes care of most of the UI per-instance
     * state for you by calling {@link android.view.View#onSaveInstanceState()} on each
     * view in the hierarchy that has an id, and by saving the id of the currently
     * focused view (all of which is restored by the default implementation of
     * {@link #onRestoreInstanceState}).  If you override this method to save additional
     * information not captured by each individual view, you will likely want to
     * call through to the default implementation, otherwise be prepared to save
     * all of the state of each view yourself.
     * <p/>
     * <p>If called, this method will occur before {@link #onStop}.  There are
     * no guarantees about whether it will occur before or after {@link #onPause}.
     *
     * @param outState Bundle in which to place your saved state.
     * @see #onCreate
     * @see #onRestoreInstanceState
     * @see #onPause
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
		// Skipped once the WebView has been destroyed after its render process died.
		if (webView != null) {
			webView.saveState(outState);
		}
    }

    /**
     * Perform any final cleanup before an activity is destroyed.  This can
     * happen either because the activity is finishing (someone called
     * {@link #finish} on it, or because the system is temporarily destroying
     * this instance of the activity to save space.  You can distinguish
     * between these two scenarios with the {@link #isFinishing} method.
     * <p/>
     * <p><em>Note: do not count on this method being called as a place for
     * saving data! For example, if an activity is editing data in a content
     * provider, those edits should be committed in either {@link #onPause} or
     * {@link #onSaveInstanceState}, not here.</em> This method is usually implemented to
     * free resources like threads that are associated with an activity, so
     * that a destroyed activity does not leave such things around while the
     * rest of its application is still running.  There are situations where
     * the system will simply kill the activity's hosting process without
     * calling this method (or any others) in it, so it should not be used to
     * do things that are intended to remain around after the process goes
     * away.
     * <p/>
     * <p><em>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</em></p>
     *
     * @see #onPause
     * @see #onStop
     * @see #finish
     * @see #isFinishing
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Called when you are no longer visible to the user.  You will next
     * receive either {@link #onStart}, {@link #onDestroy}, or nothing,
     * depending on later user activity.
     * <p/>
     * <p>Note that this method may never be called, in low memory situations
     * where the system does not have enough memory to keep your activity's
     * process running after its {@link #onPause} method is called.
     * <p/>
     * <p><em>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</em></p>
     *
     * @see #onRestart
     * @see #onResume
     * @see #onSaveInstanceState
     * @see #onDestroy
     */
    @Override
    public void onStop() {
		super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// The menu can be built after a page has started loading, so the loading state is applied
		// again here.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			refreshIcon();
		}

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            if (webView != null) {
				// Loads currentUrl instead of reloading, because after an error the WebView holds
				// about:blank and a plain reload would reload that.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Called by name so that a WebView without these methods is skipped silently.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
		resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        // Signal that we're active!
		resumed = true;
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdBannerManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.AdPlacementSize.STANDARD);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website764390_activity_title);
    }

    @Override
    protected void setContentView() {
		setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
		return false;
    }

    @Override
    protected boolean isDetailActivity() {
		return false;
    }

    // Invokes a no-argument WebView method by name; failures are ignored.
    private void callWebViewMethod(String name) {
        if (webView != null) {
            Method method;
            try {
                method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException unused) {
            } catch (IllegalAccessException unused) {
            } catch (InvocationTargetException e) {
            }
        }
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

}
