package com.ca.cdd.plugins.rest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelfRegistrationListener {
    private final static Logger logger = LoggerFactory.getLogger(SelfRegistrationListener.class);
    public static final String CDD_SERVER_URL = "http://localhost:8080/release-planning"; // CDD server full url
    /**
     * Built from CDD_SERVER_URL when the class loads, so changing the server URL also moves the
     * registration endpoint.
     */
    public static final String PLUGIN_REGISTRATION_API = CDD_SERVER_URL + "/administration/0000/v1/plugins"; // this is API URL used for plugin registration. The first is CDD server URL and plugin service API root
    public static final String PLUGIN_MANIFEST_URL = "http://localhost:8080/rp-rest-plugin/manifest.json"; // manifest.json url in plugin application folder
    public static final String SUPERUSER_USERNAME = "superuser@company.example"; // CDD superuser account username
    public static final String SUPERUSER_PASSWORD = "CHANGE_ME"; // CDD superuser account password
}
