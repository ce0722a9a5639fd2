/*
 * Reads a comma-separated blacklist property at web-application startup and sorts each entry into
 * one of three static lists: CIDR subnets, literal IP addresses, or, for anything else, DNS host
 * names. It then registers extra generic top-level domains with the Commons Validator
 * DomainValidator. Both values come from PropertyUtils. The lists are static, shared by every
 * instance and only appended to here, so a repeated initialization adds the same entries again.
 * Any exception is logged and rethrown so the container treats startup as failed.
 */
package com.ca.cdd.plugins.rest.config;

import com.ca.cdd.plugins.shared.utils.PropertyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.apache.commons.validator.routines.DomainValidator;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginContextListener implements ServletContextListener {
  private static final Logger logger = LoggerFactory.getLogger(PluginContextListener.class);
  private static final String BLACK_LIST_PROPERTY_NAME = "cdd.plugins.rest.black_list";

  private static List<SubnetUtils.SubnetInfo> subnets = new ArrayList<>();
  private static List<String> ipAddresses = new ArrayList<>();
  private static List<String> dnsHostNames = new ArrayList<>();

  private static final String CUSTOM_DOMAIN_KEY = "cdd.plugins.rest.url_validator.valid_generic_top_level_domain";

  public void contextInitialized(ServletContextEvent sce) {
    try {
      logger.info(
          "Initializing blacklist entries and allowed custom domains from settings.properties for cdd-rest-plugin");
      initializeBlackLists();
      initializeCustomDomains();
      logger.info("Initialization of blacklist entries and allowed custom domains done.");

    } catch (Exception e) {
      logger.error("Error occured:", e);
      // Wrapping in RuntimeException lets the failure escape contextInitialized, which declares no
      // checked exceptions.
      throw new RuntimeException("Error initializing blacklist entries and allowed custom domains", e);
    }
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    // intentional no-op
  }

  private void initializeBlackLists() {
    final String csvBlackList = PropertyUtils.getInstance().getProperty(BLACK_LIST_PROPERTY_NAME);
    if (StringUtils.isNotBlank(csvBlackList)) {
      Arrays.stream(csvBlackList.split(","))
          .map(String::trim).forEach(PluginContextListener::initializeBlackListEntry);
    }
  }

  private static void initializeBlackListEntry(String blackListEntry) {
    try {
      SubnetUtils subnet = new SubnetUtils(blackListEntry);
      // The inclusive count makes the subnet info count the network and broadcast addresses, so a
      // /24 reports 256 hosts instead of 254.
      subnet.setInclusiveHostCount(true);
      subnets.add(subnet.getInfo());
      logger.info("Subnet is black listed: {}", subnet.getInfo());
    } catch (IllegalArgumentException e) {
      if (InetAddressValidator.getInstance().isValid(blackListEntry)) {
        ipAddresses.add(blackListEntry);
        logger.info("IP address is black listed: {}", blackListEntry);
      } else {
        // Anything that is not a valid IPv4 or IPv6 literal lands here without further validation.
        dnsHostNames.add(blackListEntry);
        logger.info("DNS host name is black listed: {}", blackListEntry);
      }
    }
  }

  private static void initializeCustomDomains() {
    String customDomainValues = PropertyUtils.getInstance().getProperty(CUSTOM_DOMAIN_KEY);
    if (StringUtils.isNotBlank(customDomainValues)) {
      // DomainValidator accepts overrides only before its first getInstance call and otherwise
      // throws IllegalStateException; values are split on commas but not trimmed.
      DomainValidator.updateTLDOverride(DomainValidator.ArrayType.GENERIC_PLUS, customDomainValues.split(","));
    }
  }
}
