package com.ca.cdd.plugins.rest.config;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/**
 * RestEasy config class
 */
@ApplicationPath("/api")
public class RestEasyServices extends Application { }
