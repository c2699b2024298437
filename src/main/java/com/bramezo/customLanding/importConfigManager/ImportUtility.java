package com.bramezo.customLanding.importConfigManager;

/**
 * Holds the custom methods that an import configuration names (UtilityManager calls them by name
 * through reflection, each taking the row's BasicDBObject and the ActionEvent). No configuration
 * in this source names one, so it holds none yet.
 */
public class ImportUtility {

}
