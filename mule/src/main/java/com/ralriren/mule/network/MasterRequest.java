package com.ralriren.mule.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A request to the master server: the page to post to, the form data to send and the response
 * that reads the reply.
 */
public class MasterRequest {
	private final String path;
	private final FormData data;
	private final MasterResponse response;

	public MasterRequest(String path, FormData data, MasterResponse response) {
		this.path = path;
		this.data = data;
		this.response = response;
	}

	/** The page name, e.g. "login.php". */
	public String getPath() {
		return path;
	}

	public FormData getData() {
		return data;
	}

	public MasterResponse getResponse() {
		return response;
	}

	/**
	 * A multipart/form-data body with the boundary Mule-Boundary. Values are sent as UTF-8 text.
	 * The closing boundary is not part of it; MasterClient writes that after the body.
	 */
	public static class FormData {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		public void addField(String name, String value) {
			write("--Mule-Boundary\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
			bytes.writeBytes(value.getBytes(StandardCharsets.UTF_8));
			write("\r\n");
		}

		public void addField(String name, int value) {
			addField(name, String.valueOf(value));
		}

		public void addField(String name, long value) {
			addField(name, String.valueOf(value));
		}

		public void addField(String name, boolean value) {
			addField(name, String.valueOf(value));
		}

		public void addFile(String field, String fileName, String contentType, byte[] data) {
			write("--Mule-Boundary\r\nContent-Disposition: form-data; name=\"" + field
					+ "\"; filename=\"" + fileName + "\"\r\nContent-Type: " + contentType + "\r\n\r\n");
			bytes.writeBytes(data);
			write("\r\n");
		}

		public byte[] getBytes() {
			return bytes.toByteArray();
		}

		private void write(String text) {
			bytes.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));
		}
	}
}
