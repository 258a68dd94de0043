/*
 * Renders an execution descriptor's major code, minor code, description, stdout and stderr as
 * text, either on one line or one field per line. The public overloads read these five values from
 * an ExecutionDescriptor's fields or an ImmutableExecutionDescriptor's getters. They pass them to
 * a private formatter, which turns the codes into names and fills a MsgHandler message template.
 */
package com.hp.ov.activator.resmgr;

import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.text.MessageFormat;

public class ExecutionDescriptorUtil {
	
	public static String convertToString(ExecutionDescriptor execDesc) {
		return convertToString(execDesc.majorCode, execDesc.minorCode,
				execDesc.stdout, execDesc.stderr, execDesc.description);
	}
	
	public static String convertToString(ImmutableExecutionDescriptor execDesc) {
		return convertToString(execDesc.getMajorCode(), execDesc.getMinorCode(),
				execDesc.getStdout(), execDesc.getStderr(), execDesc.getDescription());
	}
	
	public static String convertToNewLinedString(ExecutionDescriptor execDesc) {
		return convertToNewLinedString(execDesc.majorCode, execDesc.minorCode,
				execDesc.stdout, execDesc.stderr, execDesc.description);
	}
	
	public static String convertToNewLinedString(ImmutableExecutionDescriptor execDesc) {
		return convertToNewLinedString(execDesc.getMajorCode(), execDesc.getMinorCode(),
				execDesc.getStdout(), execDesc.getStderr(), execDesc.getDescription());
	}
	
	/**
	 * Codes other than OK and ERROR are shown as "UNKNOWN" rather than as their number, and
	 * minorCodeToString does the same for unlisted minor codes.
	 */
	public static String majorCodeToString(int majorcode) {
		switch(majorcode) {
		case ExecutionDescriptor.OK: return "OK";
		case ExecutionDescriptor.ERROR: return "ERROR";
		default: return "UNKNOWN";
		}
	}
	
	public static String minorCodeToString(int minorcode) {
		switch (minorcode) {
		case ExecutionDescriptor.NONE: return "NONE";
		case ExecutionDescriptor.CONSISTENT: return "CONSISTENT";
		case ExecutionDescriptor.INCONSISTENT: return "INCONSISTENT";
		case ExecutionDescriptor.DISCARDED: return "DISCARDED";
		default: return "UNKNOWN";
		}
	}
	
	/**
	 * Parameters arrive as stdout, stderr, description, but the template puts the description at
	 * {2} before stdout and stderr. The argument order below must follow the template's indices,
	 * not the parameter list.
	 */
	private static String convertToString(int majorCode, int minorCode,
			String stdout, String stderr, String description) {
		return MessageFormat.format(
				MsgHandler.getString("101","Major code: {0}. Minor code: {1}. Description: {2}. Stdout: {3}. Stderr: {4}"),
				majorCodeToString(majorCode),
				minorCodeToString(minorCode),
				description,
				stdout,
				stderr);
	}
	
	/**
	 * Works like the one-line form, but takes its template from key 29, which puts each field on
	 * its own line.
	 */
	private static String convertToNewLinedString(int majorCode, int minorCode,
			String stdout, String stderr, String description) {
		return MessageFormat.format(
				MsgHandler.getString("29","Major code: {0}\nMinor code: {1}\nDescription: {2}\nStdout: {3}\nStderr: {4}"),
				majorCodeToString(majorCode),
				minorCodeToString(minorCode),
				description,
				stdout,
				stderr);
	}
	
}
