package net.galrorex.futurabt.firmware;

/**
 * A block of 64 firmware bytes, sent to the board as hex with FWBLCK.
 */
public class Block {

	private byte[] bytes;

	public Block(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	public static Block getZeroBlock() {
		return new Block(new byte[64]);
	}

	public byte[] getBytes() {
		return bytes;
	}

	public String getHexVal() {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}

	public int getCRC16() {
		return crc16(bytes);
	}

	/**
	 * CRC-16 with the reflected polynomial 0xA001, start value 0xFFFF
	 */
	public static int crc16(byte[] bytes) {
		int crc = 0xFFFF;
		for (byte b : bytes) {
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return crc;
	}
}
