/*
 * Bundles exactly four blocks into a page and computes its CRC16 once, at construction, over their
 * bytes in block order; the getters then return that checksum or one block by index.
 */
package net.galrorex.futurabt.firmware;

public class Page {
	
	private int crc16;
	private Block[] blocks;
	
	public Page(Block[] blocks) throws Exception {
		
		if (blocks.length != 4) {
			throw new Exception("page must have four blocks");
		}
		
		this.blocks = blocks;
	
		// Four 64-byte blocks fill this buffer exactly; shorter blocks leave trailing zeros that
		// still enter the CRC.
		byte[] pageBytes = new byte[256];
		int pbi = 0;
		
		for (Block block : blocks) {
			byte[] blockBytes = block.getBytes();
			
			for (byte byt : blockBytes) {
				pageBytes[pbi++] = byt;
			}
		}
		
		crc16 = Block.crc16(pageBytes);
	}
	
	public int getCRC16() {
		return crc16;
	}
	
	public Block getBlock(int blockIndex) throws Exception {
		
		if (blockIndex < 0 || blockIndex >= blocks.length) {
			throw new Exception("invalid block index, (0-3)");
		}
		
		return blocks[blockIndex];
	}
}
