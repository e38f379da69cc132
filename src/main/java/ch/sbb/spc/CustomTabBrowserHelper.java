/*
 * Picks which installed browser package should host a Custom Tab, and starts CustomTabActivity
 * either to open a URL in it or to report why no suitable browser can be used. Candidates are all
 * activities that handle VIEW for an http URL. getBlacklistedBrowsersInfo grades the known browser
 * families (those matched by the four isPackageName checks) as INSTALLED, OLD or DISABLED, using
 * the Custom Tabs service and the major version. blacklistFiltering keeps unknown browsers plus
 * known ones graded INSTALLED, and CustomTabsClient makes the final choice. getBrowserInfo reuses
 * the same grading to choose which status to report, and nothing is cached, so every call queries
 * the PackageManager again.
 */
package ch.sbb.spc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;

import androidx.browser.customtabs.CustomTabsClient;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CustomTabBrowserHelper {
    /**
     * Intent action of the Custom Tabs service; a browser counts as supporting Custom Tabs only if
     * its own package resolves a service for this action.
     */
    private static final String ACTION_CUSTOM_TABS_CONNECTION =
            "android" + ".support.customtabs.action.CustomTabsService";

    /**
     * Package names of the graded families; the isPackageName checks use contains(), so the beta
     * Samsung name, which includes the stable one, matches both strings.
     */
    public static final String STABLE_CHROME_PACKAGE = "com.android.chrome";
	private static final String LOCAL_CHROME_PACKAGE = "com.google.android.apps.chrome";
    private static final String BETA_CHROME_PACKAGE = "com.chrome.beta";
	private static final String DEV_CHROME_PACKAGE = "com.chrome.dev";
    private static final String STABLE_SAMSUNG_PACKAGE = "com.sec" + ".android.app.sbrowser";
    private static final String BETA_SAMSUNG_PACKAGE = "com.sec" + ".android.app.sbrowser.beta";
    private static final String STABLE_EDGE_PACKAGE = "com.microsoft.emmx";
    private static final String STABLE_TOR_PACKAGE = "org.torproject.torbrowser";
    private static final String ALPHA_TOR_PACKAGE = "org.torproject." + "torbrowser_alpha";

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomTabBrowserHelper.class);

    /**
     * Major versions rejected even when at or above the minimum; isChromeVersionValid checks it
     * with contains, so each entry is a whole major number.
     */
    private static final ArrayList<Integer> CHROME_VERSION_BLACKLIST = new ArrayList<>();

    /**
     * Lowest accepted major versions, compared with the number before the first dot of
     * versionName.
     */
    private static final int FIRST_WORKING_CHROME_CUSTOMTAB_VERSION = 48;
    private static final int FIRST_WORKING_SAMSUNG_CUSTOMTAB_VERSION = 5;

    /**
     * @return The package name of the application to be used as CustomTab, or null if
     * no suitable application is available
     */
    public static String getCustomTabPackageName(final Context context) {
        // The list must be filtered before CustomTabsClient chooses, otherwise a known browser
        // graded OLD or DISABLED could still be picked.
        List<String> resolveInfos = getAllActionViewHandlers(context);
        resolveInfos = blacklistFiltering(context, resolveInfos);
        // With true, the system default handler gets no priority over the list order; the result
        // is null when no listed package provides the Custom Tabs service.
        return CustomTabsClient.getPackageName(context, resolveInfos, true);
    }

    /**
     * Keeps every package outside the four known families unchanged, and keeps a known-family
     * package only when the grading has an INSTALLED entry with exactly that name. Input order and
     * duplicates are kept, so a default handler listed twice survives twice, while a package
     * graded OLD is dropped; packages matched by isPackageNameEdge or isPackageNameTor are never
     * graded INSTALLED, so they are always dropped.
     */
    public static List<String> blacklistFiltering(Context context, List<String> resolveInfos) {
        final List<String> allowedBrowsers = new ArrayList<>();
        // Graded once per call and reused for every candidate, because each grading queries the
        // PackageManager again.
        final List<BrowserInfo> browsersInfo = getBlacklistedBrowsersInfo(context);

        for (String packageName : resolveInfos) {
            if (!isPackageNameChrome(packageName) && !isPackageNameSamsung(packageName) &&
                    !isPackageNameEdge(packageName) && !isPackageNameTor(packageName)) {
                allowedBrowsers.add(packageName);
            } else {
                // Matching here is by exact name, whereas the family test above matches
                // substrings, so a family package with no graded entry is dropped.
                for (BrowserInfo blacklistedBrowsersInfo : browsersInfo) {
                    if (blacklistedBrowsersInfo.getPackageName().equals(packageName) &&
                            blacklistedBrowsersInfo.getBrowserStatus()
                            .equals(BrowserStatus.INSTALLED)) {
                        allowedBrowsers.add(packageName);
                    }
				}
            }
		}

        return allowedBrowsers;
    }

    /**
     * Connects to and warms up the chosen browser's Custom Tabs service; it has no effect when no
     * package qualifies.
     */
    public static void initCustomTab(Context context) {
        String packageName = getCustomTabPackageName(context);

        if (packageName != null && !packageName.isEmpty()) {
            CustomTabsClient.connectAndInitialize(context, packageName);
        }
    }

    /**
     * Chooses the activity action from the status: OLD maps to the update action, DISABLED to the
     * enable action, and every other status, NOT_INSTALLED and also INSTALLED, to the install
     * action.
     */
    public static void showChromeError(Context context, Request request, BrowserInfo browserInfo, Uri url) {
        Intent intent = new Intent(context, CustomTabActivity.class);
        if(browserInfo.getBrowserStatus().equals(BrowserStatus.OLD)){
            intent.setAction("CHROME_UPDATE_ACTION");
        }else if(browserInfo.getBrowserStatus().equals(BrowserStatus.DISABLED)){
            intent.setAction("CHROME_ENABLE_ACTION");
        }else{
            intent.setAction("CHROME_INSTALL_ACTION");
        }
        // NEW_TASK lets the activity be started from a non-Activity context such as an application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extra keys requestId and uri match those in openCustomTabActivity, so
        // CustomTabActivity reads them under the same names whatever action it receives.
        intent.putExtra("requestId", request.getRequestId());
        intent.putExtra("uri", url);
        context.startActivity(intent);
    }

    public static void openCustomTabActivity(Context context, Uri url, String packageName,
            Request request) {
        Intent intent;
        intent = new Intent(context, CustomTabActivity.class);
        intent.setAction("CUSTOM_TAB_OPEN_ACTION");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("requestId", request.getRequestId());
        intent.putExtra("package", packageName);
        intent.putExtra("uri", url);
        context.startActivity(intent);
    }

    /**
     * Returns the first INSTALLED entry in grading order, else the entry named exactly
     * STABLE_CHROME_PACKAGE with whatever status it has, else a new NOT_INSTALLED entry for that
     * package. For example, the grading [com.chrome.beta OLD, com.android.chrome DISABLED] has no
     * INSTALLED entry, so the DISABLED stable entry is returned and showChromeError would pick the
     * enable action.
     */
    public static BrowserInfo getBrowserInfo(Context context) {
        final List<BrowserInfo> browsersInfo = getBlacklistedBrowsersInfo(context);

        // An INSTALLED entry matched by isPackageNameSamsung also satisfies this loop, so the
        // result is not always a package matched by isPackageNameChrome.
        for (BrowserInfo blacklistedBrowsersInfo : browsersInfo) {
            if (blacklistedBrowsersInfo.getBrowserStatus().equals(BrowserStatus.INSTALLED)) {
                return blacklistedBrowsersInfo;
            }
        }

        for (BrowserInfo blacklistedBrowsersInfo : browsersInfo) {
            if (blacklistedBrowsersInfo.getPackageName().equals(STABLE_CHROME_PACKAGE)) {
                return blacklistedBrowsersInfo;
            }
        }

        // Reached when the grading is empty or holds only non-INSTALLED entries for other
        // packages, for example a lone OLD beta package.
        return new BrowserInfo(BrowserStatus.NOT_INSTALLED, STABLE_CHROME_PACKAGE);
    }

    /**
     * Substring tests: any package name that contains one of the four names counts, not only exact
     * matches.
     */
    private static boolean isPackageNameChrome(String packageName) {
		return packageName.contains(STABLE_CHROME_PACKAGE) ||
                packageName.contains(BETA_CHROME_PACKAGE) ||
				packageName.contains(DEV_CHROME_PACKAGE) ||
                packageName.contains(LOCAL_CHROME_PACKAGE);
    }

    /**
     * Example: major 47 fails the minimum of 48, while major 120 passes unless 120 is listed in
     * CHROME_VERSION_BLACKLIST.
     */
    private static boolean isChromeVersionValid(int version) {
		return version >= FIRST_WORKING_CHROME_CUSTOMTAB_VERSION && !CHROME_VERSION_BLACKLIST
				.contains(version);
    }

    /**
     * Only a minimum applies to this family, with no exclusion list; major 4 fails and 5 passes.
     */
    private static boolean isSamsungVersionValid(int version) {
        return version >= FIRST_WORKING_SAMSUNG_CUSTOMTAB_VERSION;
    }

    private static boolean isPackageNameSamsung(String packageName) {
        return packageName.contains(STABLE_SAMSUNG_PACKAGE) ||
                packageName.contains(BETA_SAMSUNG_PACKAGE);
    }

    private static boolean isPackageNameEdge(String packageName) {
        return packageName.contains(STABLE_EDGE_PACKAGE);
    }

    private static boolean isPackageNameTor(String packageName) {
        return packageName.contains(STABLE_TOR_PACKAGE) || packageName.contains(ALPHA_TOR_PACKAGE);
    }

    /**
     * Queries for all applications that specify they can handle ACTION_VIEW for an HTTP URL.
     *
     * @param context The {@link Context}
     * @return A list of the package names of the available applications
     */
    private static List<String> getAllActionViewHandlers(final Context context) {
        final List<String> packages = new ArrayList<>();
        final List<ResolveInfo> resolveInfos = new ArrayList<>();
        final PackageManager pm = context.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        // Without a PackageManager the list stays empty.
        if (pm != null) {
            // The resolveActivity result goes first so it leads the candidate order; the query
            // below usually lists the same package again.
            final ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
            if (resolveInfo != null) {
                packages.add(resolveInfo.activityInfo.packageName);
            }
            // From API 23, MATCH_ALL asks the platform not to filter the results, so all matching
            // activities are returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                resolveInfos.addAll(pm.queryIntentActivities(intent, PackageManager
                        .MATCH_ALL));
            } else {
                resolveInfos.addAll(pm.queryIntentActivities(intent, 0));
            }

            for (ResolveInfo info : resolveInfos) {
                packages.add(info.activityInfo.packageName);
            }
        }

        return packages;
    }

    /**
     * Grades only handlers of the four known families. For each VIEW handler it looks for a Custom
     * Tabs service in the same package: with a service, the major version decides between
     * INSTALLED and OLD; without one, packages matched by isPackageNameChrome or
     * isPackageNameSamsung are graded OLD. Those two families seen only among disabled components
     * are then graded DISABLED. A package with several VIEW activities is graded once per
     * activity.
     */
    private static List<BrowserInfo> getBlacklistedBrowsersInfo(final Context context) {
        final List<BrowserInfo> browsersInfo = new ArrayList<>();
        List<ResolveInfo> resolveInfos = new ArrayList<>();
        List<ResolveInfo> disabledResolveInfos = new ArrayList<>();
        final PackageManager pm = context.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

        if (pm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                resolveInfos = pm.queryIntentActivities(intent, PackageManager
                        .MATCH_ALL);
            } else {
                resolveInfos = pm.queryIntentActivities(intent, 0);
            }

            // GET_DISABLED_COMPONENTS is queried only from API 24; on earlier versions nothing is
            // ever graded DISABLED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                disabledResolveInfos = pm.queryIntentActivities(intent, PackageManager
                        .GET_DISABLED_COMPONENTS);
            }
        }

        for (ResolveInfo info : resolveInfos) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);

            // setPackage limits the lookup to this handler's package, so the service's package
            // equals the activity's package.
            ResolveInfo serviceInfo = pm.resolveService(serviceIntent, 0);
            if (serviceInfo != null) {
                try {
                    PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(serviceInfo.serviceInfo.packageName, 0);
                    // An empty or missing versionName leaves the package without any entry.
                    if (!StringUtils.isEmpty(packageInfo.versionName)) {
                        // split takes a regex, so the dot is quoted; an unquoted dot matches every
                        // character and leaves no parts. Example: 120.0.6099.43 gives major 120.
                        String[] version = packageInfo.versionName.split(Pattern.quote("."));
                        if (version != null && version.length > 0) {
                            // A non-numeric first part throws NumberFormatException, which is
                            // logged below and leaves the package ungraded.
                            int major = Integer.valueOf(version[0]);
                            // Order matters: each version check comes before its plain family
                            // check, so a family package below its minimum falls through to that
                            // family's OLD branch. Packages matched by isPackageNameEdge or
                            // isPackageNameTor reach only OLD branches.
                            if (isChromeVersionValid(major) && isPackageNameChrome(packageInfo
                                    .packageName)) {
                                browsersInfo.add(new BrowserInfo(BrowserStatus.INSTALLED, packageInfo
                                    .packageName));
                            } else if (isPackageNameChrome(info.activityInfo.packageName)) {
                                browsersInfo.add(new BrowserInfo(BrowserStatus.OLD, packageInfo
                                    .packageName));
                            } else if (isSamsungVersionValid(major) && isPackageNameSamsung
                                    (packageInfo.packageName)) {
                                browsersInfo.add(new BrowserInfo(BrowserStatus.INSTALLED,
                                    packageInfo.packageName));
                            } else if (isPackageNameSamsung(info.activityInfo.packageName)) {
                                browsersInfo.add(new BrowserInfo(BrowserStatus.OLD, packageInfo
                                    .packageName));
                            } else if (isPackageNameEdge(info.activityInfo.packageName)) {
                                browsersInfo.add(new BrowserInfo(BrowserStatus.OLD, packageInfo
                                        .packageName));
                            } else if (isPackageNameTor(info.activityInfo.packageName)) {
                                browsersInfo.add(new BrowserInfo(BrowserStatus.OLD, packageInfo
                                        .packageName));
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    LOGGER.error("PackageInfo name not found: message: " + e.getMessage() + ", cause: " +
                            e.getCause(), e);
                } catch (NumberFormatException e) {
                    LOGGER.error("PackageInfo version not valid: message: " + e.getMessage() + ", cause: " +
                            e.getCause(), e);
                }
            } else {
                // Without a Custom Tabs service, only packages matched by isPackageNameChrome or
                // isPackageNameSamsung are graded, as OLD; all other packages get no entry.
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(info
                            .activityInfo.packageName, 0);
                    if (isPackageNameChrome(packageInfo.packageName)) {
                        browsersInfo.add(new BrowserInfo(BrowserStatus.OLD, info.activityInfo
                            .packageName));
                    } else if (isPackageNameSamsung(packageInfo.packageName)) {
                        browsersInfo.add(new BrowserInfo(BrowserStatus.OLD, info.activityInfo
                            .packageName));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    LOGGER.error("PackageInfo name not found: message: " + e.getMessage() + ", cause: " +
                            e.getCause(), e);
                }
            }
        }

        // The disabled-components query also returns enabled handlers, so packages already seen
        // among the enabled results are skipped by name before grading DISABLED.
        for (ResolveInfo info : disabledResolveInfos) {
            boolean exists = false;

            for (ResolveInfo resolveInfo : resolveInfos) {
                if (resolveInfo.activityInfo.packageName.equals(info.activityInfo.packageName)) {
                    exists = true;
                }
            }

            if (!exists && isPackageNameChrome(info.activityInfo.packageName)) {
                browsersInfo.add(new BrowserInfo(BrowserStatus.DISABLED, info.activityInfo
                    .packageName));
            } else if (!exists && isPackageNameSamsung(info.activityInfo.packageName)) {
                browsersInfo.add(new BrowserInfo(BrowserStatus.DISABLED, info.activityInfo
                    .packageName));
            }
        }

        return browsersInfo;
    }

    /**
     * Reports whether any activity resolves a VIEW intent for an http URL, regardless of Custom
     * Tabs support or grading; the flag and the extra take no part in resolution.
     */
    public static boolean webBrowserExists(final Context context) {
        final Uri uri = Uri.parse("http://www.example.com");
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
        intent.setData(uri);
        final PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfos = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resolveInfos = pm.queryIntentActivities(intent,
                    PackageManager.MATCH_ALL);
        } else {
            resolveInfos = pm.queryIntentActivities(intent, 0);
        }
        // A null result and an empty result both read as no browser.
        return resolveInfos != null && resolveInfos.size() > 0;
    }
}
