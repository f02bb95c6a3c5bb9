package com.tordefen.mobile.cobraserverlibrary.models;

/**
 * A command the server has available for the device.
 */
public class ServerCommand {
}
