package com.ms.security;

/**
 * Stand-in for the Microsoft VM's permission grant. A Java 17 program has no such sandbox to leave,
 * so every assertion is let through.
 */
public class PolicyEngine {

	public static void assertPermission(PermissionID permission) {
	}
}
