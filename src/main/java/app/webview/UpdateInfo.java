/*
 * Immutable holder for one update's version name, APK URL and lowercased SHA-256 hex string.
 */
package app.webview;

public final class UpdateInfo { public final String versionName; public final String apkUrl; public final String sha256; public UpdateInfo(String v, String u, String s) { versionName = v; apkUrl = u; sha256 = s; } }
