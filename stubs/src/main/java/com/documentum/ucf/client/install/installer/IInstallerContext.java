/*
 * Stand-in for EMC's UCF client installer, which can't be had: what the
 * installer needs from the program that runs it.
 */
package com.documentum.ucf.client.install.installer;

import java.net.URL;

public interface IInstallerContext {
    /** The DFS service URL, ending in '/'. */
    URL getServerUrl();

    /** The Cookie header that ties the installer's requests to the caller's HTTP session. */
    String getCookieHeader();
}
