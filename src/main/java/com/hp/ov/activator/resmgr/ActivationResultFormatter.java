/*
 * Renders an ActivationResult as text, either through the result's own toString or as an indented
 * multi-line report with labels fetched from MsgHandler by numeric key and English text. The
 * report lists the execution descriptor's five fields, with the numeric codes turned into names by
 * ExecutionDescriptorUtil. It then adds uploaded data and UID lines only when they are non-null.
 */
package com.hp.ov.activator.resmgr;

import com.hp.ov.activator.resmgrNLS.MsgHandler;

public class ActivationResultFormatter {

	private final ActivationResult result;
	
	public ActivationResultFormatter(ActivationResult result) {
		this.result = result;
	}
	
	public String convertToString() {
		return result.toString();
	}
	
	public String convertToNewLinedString() {
		String activationResultStr = MsgHandler.getString("102","ActivationResult");
		String execDescStr = MsgHandler.getString("103","ExecutionDescriptor");
		String majorCodeStr = MsgHandler.getString("104","Major Code");
		String minorCodeStr = MsgHandler.getString("105","Minor Code");
		String descriptionStr = MsgHandler.getString("106","Description");
		String stdoutStr = MsgHandler.getString("107","Stdout");
		String stderrStr = MsgHandler.getString("108","Stderr");
		String uploadedDataStr = MsgHandler.getString("109","Uploaded Data");
		String uidStr = MsgHandler.getString("110","UID");
		
		StringBuffer buf = new StringBuffer();
		buf.append(activationResultStr);
		buf.append(":\n");
		buf.append("\t");
		buf.append(execDescStr);
		buf.append(":\n");
		// The descriptor is used without a null check, so a result holding a null descriptor
		// throws NullPointerException here.
		ImmutableExecutionDescriptor execDesc = result.getImmutableExecutionDescriptor();
		buf.append("\t\t" + majorCodeStr + ": " + ExecutionDescriptorUtil.majorCodeToString(execDesc.getMajorCode()) + "\n");
		buf.append("\t\t" + minorCodeStr + ": " + ExecutionDescriptorUtil.minorCodeToString(execDesc.getMinorCode()) + "\n");
		buf.append("\t\t" + descriptionStr + ": " + execDesc.getDescription() + "\n");
		buf.append("\t\t" + stdoutStr + ": " + execDesc.getStdout() + "\n");
		buf.append("\t\t" + stderrStr + ": " + execDesc.getStderr() + "\n");
		
		// Uploaded data is shown in full, unlike ActivationResult.toString(int). Each optional
		// section ends with a newline, like the descriptor lines above, so the report always ends
		// in one.
		if (result.getUploadedData() != null) {
			buf.append("\t" + uploadedDataStr + ": ");
			buf.append(result.getUploadedData().toString());
			buf.append("\n");
		}
		if (result.getUID() != null) {
			buf.append("\t" + uidStr + ": ");
			buf.append(result.getUID().toString());
			buf.append("\n");
		}
		return buf.toString();
	}
	
}
