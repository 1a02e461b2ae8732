package com.hs.sosnow;

/**
 * Single endpoint the app sends to; every request shares this URL.
 */
public class AppConfig {
    // Replace with your Server URL pointing to your server/api.php, or set the system property
    // sosnow.server to point the app at another server.
    public static final String SERVER_BASE_URL = System.getProperty("sosnow.server", "https://api-host.example/sos_server/server/api.php");
}
