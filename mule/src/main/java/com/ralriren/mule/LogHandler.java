/*
 * Replaces every handler on the "mule" logger with one LogHandler that writes to a file. The file
 * first gets a copy of an earlier initialization log. SEVERE and WARNING records go to the errors
 * list and all other levels go to the outputs list. Here both lists hold the same file stream, so
 * every record lands in one file in call order. Parent handlers are switched off, so records stop
 * reaching the console through the root logger.
 */
package com.ralriren.mule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogHandler extends Handler {

	public static void setLogFile(String path, String initPath) {

		Logger globalLogger = Logger.getLogger("mule");
		// Closing the old handlers releases their file streams before the new file is opened,
		// including the init log about to be copied.
		for (Handler handler : globalLogger.getHandlers()) {
			globalLogger.removeHandler(handler);
			handler.close();
		}
		
		globalLogger.setUseParentHandlers(false);
		globalLogger.addHandler(new LogHandler(path, initPath));
	
	}
	
	
	private ArrayList<PrintStream> outputs = new ArrayList<PrintStream>();
	private ArrayList<PrintStream> errors = new ArrayList<PrintStream>();
	
	
	public LogHandler(String path, String initPath) {
		try {
			
			// If the file cannot be created, the stack trace is printed and the handler keeps
			// empty lists, so publish writes nothing.
			PrintStream out = new PrintStream(path);
			outputs.add(out);
			errors.add(out);
			
			// With a null or unreadable initPath the copy throws inside this inner try, and the
			// new log simply starts without the copied block or the marker line.
			try {
				// copy the initialization log file to the actual log file
				File initFile = new File(initPath);
				FileInputStream reader = new FileInputStream(initFile);
				try {
					byte[] buffer = new byte[1024];
					int bytesRead = 0;
					while ((bytesRead = reader.read(buffer)) > 0) {
						out.write(buffer, 0, bytesRead);
					}
				} finally {
					reader.close();
				}
				out.println("++++++++ END OF INITIALIZATION +++++++++++++++++++++++++++++++++++++++++++");
			
			} catch (Exception ex) {
				Logger.getLogger("mule").severe("Failed to copy log file " + ex.toString());
			}

			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void close() throws SecurityException {
		for (PrintStream output : outputs) {
			// The standard streams are skipped so that closing the handler never closes the
			// process's console output.
			if (output != System.out) {
				output.close();
			}
		}
		for (PrintStream error : errors) {
			if (error != System.err) {
				error.close();
			}
		}
		outputs.clear();
		errors.clear();
	}

	
	@Override
	public void flush() {
		for (PrintStream output : outputs) {
			output.flush();
		}
		for (PrintStream error : errors) {
			error.flush();
		}
	}

	
	@Override
	public void publish(LogRecord record) {
		// Flushing the normal streams before writing a severe record keeps earlier ordinary lines
		// ahead of the error when both lists share an underlying file.
		if (record.getLevel() == Level.SEVERE) {
			for (PrintStream output : outputs) {
				output.flush();
			}
			printRecord(errors, record);
			printThrowable(errors, record.getThrown());
		}
		else if (record.getLevel() == Level.WARNING) {
			printRecord(errors, record);
			printThrowable(errors, record.getThrown());
		}
		else {
			printRecord(outputs, record);
			printThrowable(outputs, record.getThrown());
		}
		
	}

	private void printRecord(ArrayList<PrintStream> printStreams, LogRecord record) {
		for (PrintStream printer : printStreams)  {
			String name = record.getSourceClassName();
			// Strips the package, so "com.ralriren.mule.Main" becomes "Main", and the first column
			// reads like "INFO [Main.main]" left-aligned in 50 characters.
			name = name.substring(name.lastIndexOf('.') + 1);
			printer.printf("  %-50s %s\n",
					record.getLevel().getName() + " [" + name + "." + record.getSourceMethodName() + "]",
					record.getMessage());
		}
	}
	
	private void printThrowable(ArrayList<PrintStream> printStreams, Throwable ex) {
		
		if (ex != null) {
			for (PrintStream printer : printStreams)  {
				// Only the stack frames are printed, one per line; the exception's own type and
				// message come through the record's message instead.
				for (StackTraceElement el : ex.getStackTrace()) {
					printer.printf("\t at %s\n", el.toString());
				}
				printer.flush();
			}
		}
	}


}
