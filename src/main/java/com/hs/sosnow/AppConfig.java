package com.hs.sosnow;

/**
 * Single endpoint the app sends to; every request shares this URL.
 */
public class AppConfig {
    // Replace with your Server URL pointing to your server/api.php
    public static final String SERVER_BASE_URL = "https://api-host.example/sos_server/server/api.php";
}
