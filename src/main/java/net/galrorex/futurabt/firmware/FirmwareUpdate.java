/*
 * Transfers a firmware file to the device through the global message queue on a background thread.
 * getPages cuts the file into 256-byte pages of four 64-byte blocks. The worker sends each block
 * with FWBLCK and checks the CRC it gets back, then commits each page to the next address with
 * FWSYNC. After the last page it sends FWRST. startUpdate stores the file name in a field that the
 * worker reads when it starts; a modal progress monitor counts pages, and an error dialog reports
 * any failure.
 */
package net.galrorex.futurabt.firmware;

import ProgressDialog.ProgressMonitor;
import ProgressDialog.ProgressUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import net.galrorex.futurabt.global.Features;
import net.galrorex.futurabt.global.Globals;
import net.galrorex.futurabt.helper.Request;

public class FirmwareUpdate {
	
	private final String TAG = "FirmwareUpdate";
	
    /**
     * Returns an empty list when the file can't be read through, and the caller treats that as an
     * error. Example: a 300-byte file gives four full blocks as page one. The remaining 44 bytes
     * are zero-padded to one block, and three zero blocks are added to make page two.
     */
    private static ArrayList<Page> getPages(String fileName) {      
        FileInputStream fis = null;
        
        ArrayList<Page> pages = new ArrayList<Page>();
        
        try {
            byte[] bytes = new byte[64];
            File file = new File(fileName);
            fis = new FileInputStream(file);
            
            int i = 0; int value;
            ArrayList<Block> blocks = new ArrayList<Block>();
           
            while((value = fis.read()) != -1 ) {
            	// Each byte is shifted down by 128 before storing, so a read value of 0 is stored
            	// as -128 and 255 as 127.
            	bytes[i] = (byte)(value - 128);
            	
            	if (++i == 64) {
            		blocks.add(new Block(bytes));
            		i = 0;
            		
            		if (blocks.size() == 4) {
            			pages.add(new Page(blocks.toArray(new Block[blocks.size()])));
            			blocks.clear();
            		}
            	}
            }
            
            // pad an incomplete last block with zero bytes
            if (i > 0) {
            	Arrays.fill(bytes, i, bytes.length, (byte) 0);
            	blocks.add(new Block(bytes));
            }
            
            // pad an incomplete last page with zero blocks
            if (blocks.size() > 0) {
            	i = 4 - blocks.size();
            	
            	while (i-- > 0) {
            		blocks.add(Block.getZeroBlock());
            	}
            	
            	pages.add(new Page(blocks.toArray(new Block[blocks.size()])));
        		blocks.clear();
            }
            
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            // a file not read through is no firmware
            pages.clear();
         } finally {
        	 
        	 try {
        	 if (fis != null) { fis.close(); }
             } catch (Exception exp) {}
        }
        
        return pages;
    }
    
	 private Runnable firmwareUpdate = new Runnable() {

         @Override 
         public void run() {
        	 ArrayList<Page> pages = getPages(file);
        	 // Pages are committed at 0x10000, 0x10100 and so on, 256 bytes apart to match the
        	 // page size.
        	 int address = 0x10000; 
        	 
        	 int blockMsgTimeout = 3 * 1000;
        	 
           	 // An empty page list counts as an error: no page is sent and the error dialog is
           	 // shown.
           	 boolean error = pages.isEmpty();
           	 
           	 int pageCounter = 0;
             ProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(Globals.gMainFrame, pages.size(), false, 50);
             monitor.start(ResourceBundle.getBundle("Bundle").getString("please_wait"));

             try {
        	 for (Page p : pages) {
        		 boolean rePage = true;
        		 
        		 Features.Log(TAG, "PAGE " + String.valueOf(++pageCounter) + "/" + pages.size());
        		 monitor.setCurrent(ResourceBundle.getBundle("Bundle").getString("transfered") + " " + pageCounter + "/" + pages.size(), pageCounter);
        		 int rePageCounter = 0;
        		 
        		 // A page is resent, all four blocks again, until FWSYNC answers OK. A sixth
        		 // attempt throws, and the outer catch marks the update as failed.
        		 while (rePage) {
        			 if (++rePageCounter > 5) {
        				 throw new Exception();
        			 }
        		for (int blockId = 0; blockId < 4; blockId++) {
        			Features.Log(TAG, "BLOCK " + String.valueOf(blockId +1) + "/4");
        			boolean reBlock = true;

        			int reBlockCounter = 0;
        			// A block is resent while the answer is not OK or carries a different CRC, and
        			// a 21st attempt throws. An exception from the send instead sets error, which
        			// stops every loop.
        			while (reBlock) {
        				if (++reBlockCounter > 20) {
        					throw new Exception();
        				}
        			try {
        				Block b = p.getBlock(blockId);
        				
        				Request r = new Request("FWBLCK " + blockId + " " + b.getHexVal());

        				Features.Log(TAG, r.getSource());
        				r = Globals.gMessageQueue.sendBlockMessage(r, blockMsgTimeout);

        				if (r.getAnswerResult().equals("OK") == false) {
        					Features.Log(TAG, r.getAnswerSource());
        				} else {
        					// block is accepted once the device echoes its CRC16
        					if (r.getAnswerParameter(0).equals(String.valueOf(b.getCRC16()))) {
        						Features.Log(TAG, "OK");
        						reBlock = false;
        					}
        				}
        			} catch(Exception exp) {
        				Features.Log(TAG, "Exception: " + exp.getMessage());
        				error = true;
        			}
        			if (error == true) {
        				break;
        			}
        			}
        			if (error == true) {
        				break;
        			}
        		}
        		if (error == true) {
    				break;
    			}
        		
        		try {
        			// The address is written as five lowercase hex digits, for example FWSYNC
        			// 0x10000 for the first page and 0x10100 for the second.
        			Request r = new Request("FWSYNC 0x" + String.format("%1$05x",address).toLowerCase());

    				Features.Log(TAG, r.getSource());
    				r = Globals.gMessageQueue.sendBlockMessage(r, blockMsgTimeout);

    				if (r.getAnswerResult().equals("OK") == false) {
    					
    				} else {
    					rePage = false;
    					address += 256;
    				}
        		} catch (Exception exp) {
        			Features.Log(TAG, "Exception: " + exp.getMessage());
    				error = true;
    				break;
        		}
        			
        		
        		}
        		if (error == true) {
    				break;
    			}
        	 }
        	 } catch (Exception exp) {
        		 error = true;
        	 } finally {
        		 // Moves the monitor to its total after a failure too, so the progress count
        		 // reaches its end.
        		 if (monitor.getCurrent() != monitor.getTotal()) {
        			 monitor.setCurrent(null, monitor.getTotal());
        		 }
        	 }
        	 
        	// The device is told to reset only after every page has been committed.
        	if (!error) {
        		try {
        			Features.Log(TAG, "FWRST");
            		Globals.gMessageQueue.sendBlockMessage(new Request("FWRST"), blockMsgTimeout);
            		Features.Log(TAG, "done");
        		}  catch (Exception exp) {
    				Features.Log(TAG, "Exception: " + exp.getMessage());
    				error = true;
    			}
        	}

        	 Features.Log("done: " + (error ? "error" : "success"));
        	 if (error) {
        		 JOptionPane.showMessageDialog(Globals.gMainFrame, ResourceBundle.getBundle("Bundle").getString("error_during_data_transfer"), ResourceBundle.getBundle("Bundle").getString("error"), JOptionPane.ERROR_MESSAGE);
        	 }
         };
	 };
	 
	 private String file;
	 
	 /**
	  * Returns at once; the outcome is reported only through the log and the error dialog.
	  */
	 public void startUpdate(String file) throws Exception {
		 this.file = file;
		 
		 new Thread(firmwareUpdate).start();
	 }
}
