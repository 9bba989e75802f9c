/*
 * The static use method installs this class as the JVM-wide SecurityManager. Every overridden
 * check has an empty body, so those checks return without throwing and the operations go ahead.
 * The private constructor leaves use as the only way to create it.
 */
package com.ralriren.mule.frame;

import java.io.FileDescriptor;
import java.security.Permission;

/**
 * Security manager that permits every checked operation.
 */
public class MuleSecurityManager extends SecurityManager {
	public static void use() {
		SecurityManager manager = new MuleSecurityManager();
		System.setSecurityManager(manager);
	}

	private MuleSecurityManager() {
	}
	@Override
	public void checkPermission(Permission perm) {
	}
	@Override
	public void checkAccept(String host, int port) {
	}
	@Override
	public void checkConnect(String host, int port) {
	}
	@Override
	public void checkRead(String file) {
	}
	@Override
	public void checkWrite(FileDescriptor fd) {
	}
	@Override
	public void checkPropertiesAccess() {
	}
	@Override
	public void checkPropertyAccess(String key) {
	}
}
