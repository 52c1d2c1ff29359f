package com.bbpos.bluetooth;

/**
 * The result when printing
 *
 * @see com.bbpos.bluetooth.ReaderListener#onPrintResult(PrintResult)
 *
 */
public enum PrintResult {
	/** Print success */
	SUCCESS,
	
	/** Out of paper */
	NO_PAPER,
	
	/** Invalid print command */
	WRONG_CMD,
	
	/** Printer is overheated */
	OVERHEAT,
    
    /** Printer error */
    PRINTER_ERROR,
}
