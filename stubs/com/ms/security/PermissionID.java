package com.ms.security;

/**
 * Stand-in for the Microsoft VM's permission identifiers, which no registry serves. Only the
 * identifiers that gdraw asks for are here.
 */
public class PermissionID {

	public static final PermissionID FILEIO = new PermissionID("FILEIO");
	public static final PermissionID UI = new PermissionID("UI");

	private final String name;

	private PermissionID(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
