/*
 * Empty class with no fields or methods; it carries no data.
 */
package com.tordefen.mobile.appframework.events;

public class DriverRecognitionPermissionsRequirement {
}
