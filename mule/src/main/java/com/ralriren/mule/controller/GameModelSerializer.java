/*
 * Converts a GameModel to GZIP-compressed Java serialization bytes and back, and writes those
 * bytes to the configured model file on a background thread. serializeModel produces the bytes
 * that both loadModel overloads read, either straight from an array or from a file saved by
 * saveModelToFile. The static writerThread is shared by every instance. A new save interrupts a
 * running one, and loading from a file first joins any running writer.
 */
package com.ralriren.mule.controller;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.GameModel;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GameModelSerializer {

	private static Logger logger = Logger.getLogger("mule");

	/**
	 * Static, so a save or file load from any instance sees the last writer thread started.
	 */
	private static Thread writerThread;

	public GameModelSerializer() {
	}

	public byte[] serializeModel(GameModel model) throws IOException {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream zipOutput = new GZIPOutputStream(baos);
		ObjectOutputStream output = new ObjectOutputStream(zipOutput);
		
		output.writeObject(model);
		// finish writes the remaining compressed data and the GZIP trailer, so the bytes taken
		// below form a complete stream that deserializeModel can read.
		zipOutput.finish();
		output.close();
		byte[] buffer = baos.toByteArray();
		logger.info("Packed game model to " + buffer.length +" bytes");
		return baos.toByteArray();
	}
	
	public void saveModelToFile(final byte[] model) {
		logger.info("Saving game model to file");
		
		if (writerThread != null && writerThread.isAlive()) {		
			// TODO: tarvitaanko tätä?
			writerThread.interrupt();
		}
		
		// The caller returns at once; a failed write is only logged, and nothing reports it back
		// to the caller.
		writerThread = new Thread() {
			@Override
			public void run() {
				try {	
					FileOutputStream fos = new FileOutputStream(Properties.mule.modelFile);
					try {
						fos.write(model);
					} finally {
						fos.close();
					}
				}
				catch (Exception e) {
					logger.warning(e.getMessage());
				}
			}
		};
		writerThread.start();
	}
	
	public GameModel loadModel(byte[] data) throws IOException, ClassNotFoundException {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		return deserializeModel(in);
	}
	
	public GameModel loadModel(String filename) throws IOException, ClassNotFoundException {
		logger.info("Loading game model from file"); 
		if (writerThread != null && writerThread.isAlive())
		{
			logger.info("Waiting for game model save to file");
			try {
				// Blocks until the pending write ends, so the file is not read while
				// saveModelToFile is still writing it.
				writerThread.join();
			} catch (InterruptedException e) {
				logger.severe("Interrupted wait for game model save to file. " + e.getStackTrace());
			}
		}
		FileInputStream in = new FileInputStream(filename);
		
		return deserializeModel(new BufferedInputStream(in));
	}

	private GameModel deserializeModel(InputStream in) throws IOException, ClassNotFoundException {
		GZIPInputStream zipInput = new GZIPInputStream(in);
		ObjectInputStream input = new ObjectInputStream(zipInput);
		GameModel model = (GameModel) input.readObject();
		input.close();
		return model;
	}
}
