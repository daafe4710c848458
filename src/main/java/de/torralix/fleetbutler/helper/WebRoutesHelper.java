/*
 * Opens web pages in a Custom Tab when an installed browser supports it, otherwise with a plain
 * ACTION_VIEW intent, and shows an error if no browser exists. openUrlInChromeTab can first ask
 * the API to wrap the target in a web-login URL and falls back to the raw URL if that request
 * fails. It then appends query parameters for in-app context, user agent and selected team through
 * buildUrl. getCustomTabsPackages decides which launch path open takes.
 */
package de.torralix.fleetbutler.helper;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.api.BasicCallback;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.Team;
import de.torralix.fleetbutler_sdk.models.WebLoginResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WebRoutesHelper {

    /**
     * Don't create a web login token.
     *
     * @param context  Android Context.
     * @param redirect The URL to open.
     */
    private static void open(Context context, String redirect) {
        // Sends an empty header bundle and no menu items.
        open(context, redirect, new Bundle());
    }

    /**
     * Does nothing when redirect or context is null. Menu items are added in the given order, and
     * the bundle is sent as extra request headers. If no browser supports Custom Tabs, or
     * launching throws, the plain browser intent is used instead.
     */
    private static void open(Context context, String redirect, Bundle bundle, MenuItem... menuItems) {
        if (redirect != null && context != null) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            for (MenuItem menuItem : menuItems) {
                builder.addMenuItem(menuItem.label, menuItem.intent);
            }
            CustomTabsIntent build = builder.build();
            build.intent.putExtra(Browser.EXTRA_HEADERS, bundle);
            if (getCustomTabsPackages(context).size() > 0) {
                try {
                    build.launchUrl(context, Uri.parse(redirect));
                } catch (Exception e) {
                    openUrl(context, redirect);
                }
            } else {
                openUrl(context, redirect);
            }
        }
    }

    /**
     * Opens the browser with the given url.
     * Shows an error if there is no web browser installed on the device.
     *
     * @param context Android Context
     * @param url     The url to open
     */
    public static void openUrl(Context context, String url) {
        if (context != null && url != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                // When no app can handle the URL, the exception is caught and an error message is
                // shown instead of crashing.
                context.startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                ErrorHelper.onApiError(context, context.getString(R.string.no_browser_app_error));
            }
        }
    }

    public static void openUrlInChromeTab(Context context, String url, boolean isInAppContext, boolean webLoginNeeded) {
        openUrlInChromeTab(context, url, isInAppContext, webLoginNeeded, false);
    }

    public static void openUrlInChromeTab(Context context, String url, boolean isInAppContext, boolean webLoginNeeded, boolean agentNeeded) {
        openUrlInChromeTab(context, url, isInAppContext, webLoginNeeded, agentNeeded, false);
    }

    /**
     * Does nothing for a null context or an empty url. With webLoginNeeded the request is
     * asynchronous, so the page opens later in the callback; on failure the original url opens
     * with the same added parameters.
     */
    public static void openUrlInChromeTab(Context context, String url, boolean isInAppContext,
                                          boolean webLoginNeeded, boolean agentNeeded, boolean teamIdNeeded) {
        if (context != null && !TextUtils.isEmpty(url)) {
            if (webLoginNeeded) {
                Api.ParamsForCreateWebLoginUrlBuilder builder = new Api.ParamsForCreateWebLoginUrlBuilder();
                builder.setRedirect(url);
                Api.getInstance().createWebLoginUrl(context, builder, new BasicCallback<WebLoginResponse>(context) {
                    @Override
                    public void success(WebLoginResponse data) {
                        super.success(data);
                        // For in-app use the server's context=in_app marker is removed because
                        // buildUrl adds it again: "x?context=in_app&a=1" becomes "x?a=1", and
                        // "x?context=in_app" becomes "x".
                        if (data.webLoginUrl != null && data.webLoginUrl.contains("?context=in_app")) {
                            if (isInAppContext) {
                                //we see this as in app browser
                                data.webLoginUrl = data.webLoginUrl.replace("?context=in_app&", "?").replace("?context=in_app", "");
                            }
                        }
                        open(context, buildUrl(data.webLoginUrl, isInAppContext, agentNeeded, teamIdNeeded));
                    }

                    @Override
                    public void failure(Callback.Error error, JSONObject responseJSON) {
                        open(context, buildUrl(url, isInAppContext, agentNeeded, teamIdNeeded));
                    }
                });
            } else {
                open(context, buildUrl(url, isInAppContext, agentNeeded, teamIdNeeded));
            }
        }
    }

    /**
     * Starts the query with "?", or with "&" when url already has a query. Example: "/p" with
     * in-app and agent set becomes "/p?context=in_app&scheme=exampleapp&user_agent=examplefleet".
     * Adding team 7 appends "&team_id=7".
     */
    private static String buildUrl(String url, boolean isInAppContext, boolean agentNeeded, boolean teamIdNeeded) {
        StringBuilder urlBuilder = new StringBuilder();
        if (isInAppContext) {
            urlBuilder.append("?context=in_app&scheme=exampleapp");
        }
        if (agentNeeded) {
            if (urlBuilder.length() > 0) {
                urlBuilder.append("&");
            } else {
                urlBuilder.append("?");
            }
            urlBuilder.append("user_agent=").append("examplefleet");
        }
        if (teamIdNeeded) {
            // With no selected team or team id, no team parameter is added, and the url may come
            // back unchanged.
            Team selectedTeam = Api.getInstance().getSelectedTeam();
            if (selectedTeam != null && selectedTeam.id != null) {
                if (urlBuilder.length() > 0) {
                    urlBuilder.append("&");
                } else {
                    urlBuilder.append("?");
                }
                urlBuilder.append("team_id=").append(selectedTeam.id);
            }
        }
        // Example: "p?a=1" with only agentNeeded set first builds "?user_agent=...", whose leading
        // "?" becomes "&", giving "p?a=1&user_agent=...".
        if (urlBuilder.length() > 0 && url != null && url.contains("?")) {
            urlBuilder.setCharAt(0, '&');
        }
        return url + urlBuilder.toString();
    }

    /**
     * Lists browsers that handle a generic http VIEW intent and also offer the Custom Tabs
     * service; an empty list makes open use a plain intent.
     */
    public static ArrayList<ResolveInfo> getCustomTabsPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        // Get default VIEW intent handler.
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

        // Get all apps that can handle VIEW intents.
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);
        ArrayList<ResolveInfo> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            // resolveService returns null for browsers without the Custom Tabs service, so those
            // are left out.
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info);
            }
        }
        return packagesSupportingCustomTabs;
    }

    /**
     * Label and PendingIntent for an extra entry in the Custom Tab menu, passed as they are to the
     * builder.
     */
    public static class MenuItem {
        public String label;
        public PendingIntent intent;
    }
}
