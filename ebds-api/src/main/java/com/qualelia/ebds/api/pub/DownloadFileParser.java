package com.qualelia.ebds.api.pub;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * A helper-class to parse a file and format the data in it into download
 * packets. The content of download file is parsed from the beginning to the
 * end of file and stored in memory prior to transmission.
 */
public class DownloadFileParser {
	/**
	 * The whole file is held in memory, one array per packet, and the list index is the packet
	 * number.
	 */
	private List<byte[]> _lstDataPackets = new ArrayList<byte[]>();
	private int _iDataSize;
	private boolean _bUse8BitProtocol;
	private int _iFinalPacketNumber;

	/**
	 * Prepares the data download file
	 * 
	 * @param filename
	 *            - the file to scan for data
	 * @param use8BitProtocol
	 *            - the protocol level of the target device; False will split
	 *            all data bytes into nibbles on output
	 * @throws IOException
	 * @throws Exception
	 */
	public DownloadFileParser(File filename, boolean use8BitProtocol)
			throws IOException, Exception {
		_bUse8BitProtocol = use8BitProtocol;

		// data bytes per packet
		_iDataSize = use8BitProtocol ? 64 : 32;

		try {
			// construct data array
			ScanFile(filename);
		} catch (IOException ioex) {
			throw ioex;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Returns the data size
	 * 
	 * @return
	 */
	public int getDataSize() {
		return _iDataSize;
	}

	/**
	 * Returns the protocol level
	 * 
	 * @return
	 */
	public boolean isUse8BitProtocol() {
		return _bUse8BitProtocol;
	}

	/**
	 * Returns the final packet number
	 * 
	 * @return
	 */
	public int getFinalPacketNumber() {
		return _iFinalPacketNumber;
	}

	/**
	 * Gets the data associated with the specified packet
	 * 
	 * @param packetNumber
	 *            - the index of the packet to return
	 * @return
	 */
	public byte[] GetData(int packetNumber) {
		// Throws IndexOutOfBoundsException for any index outside 0 to size minus 1.
		return _lstDataPackets.get(packetNumber);
	}

	private void ScanFile(File filename) throws IOException, Exception {
		// construct data for transmission

		// set auto-increment to zero
		int iPacketNumber = 0;

		try {
			RandomAccessFile raf = new RandomAccessFile(filename, "r");

			// calculate period in terms of packets
			_iFinalPacketNumber = (int) (raf.length() / _iDataSize);

			if (raf.length() % _iDataSize > 0) {
				_iFinalPacketNumber += 1;
			}

			byte[] arrData;

			// The loop ends only through the return at end of file.
			while (true) {
				// A packet is one command byte, then the packet number, then the data. In 8-bit
				// mode that is 1+2+64 = 67 bytes. Otherwise every byte becomes two nibbles: 1+4+64
				// = 69.
				arrData = new byte[(_bUse8BitProtocol ? _iDataSize + 2
						: (_iDataSize * 2) + 4) + 1];

				// set download parameters
				arrData[0] = 0x50;

				if (_bUse8BitProtocol) {
					// Only the low 16 bits are sent, low byte first, so numbers above 65535 wrap.
					arrData[1] = (byte) (iPacketNumber & 0xFF);
					arrData[2] = (byte) ((iPacketNumber & 0xFF00) >> 8);
				} else {
					// Nibbles go most significant first; packet 0x1234 gives 1, 2, 3, 4.
					arrData[1] = (byte) ((iPacketNumber & 0xF000) >> 12);
					arrData[2] = (byte) ((iPacketNumber & 0x0F00) >> 8);
					arrData[3] = (byte) ((iPacketNumber & 0x00F0) >> 4);
					arrData[4] = (byte) (iPacketNumber & 0x000F);
				}

				// increment packet number
				iPacketNumber += 1;

				// write data from file to packet
				for (int i = 0; i < _iDataSize; i++) {
					int iByte = raf.read();

					// i bytes were read before end of file, so the packet keeps i+3 bytes in 8-bit
					// mode and 2i+5 otherwise. With none read, no packet is added.
					if (iByte == -1) {
						// truncate array to data boundary
						byte[] newArrData = new byte[_bUse8BitProtocol ? i + 2
								+ 1 : (i * 2) + 4 + 1];
						System.arraycopy(arrData, 0, newArrData, 0,
								newArrData.length);

						// end of file
						if (i > 0)
							_lstDataPackets.add(newArrData);
						raf.close();
						return;
					}

					if (_bUse8BitProtocol)
						arrData[3 + i] = (byte) iByte;
					else {
						// The high nibble comes first; 0xAB gives 0x0A then 0x0B.
						arrData[5 + (i * 2)] = (byte) ((iByte & 0xF0) >> 4);
						arrData[6 + (i * 2)] = (byte) (iByte & 0x0F);
					}
				}

				_lstDataPackets.add(arrData);
			}
		} catch (IOException ioex) {
			throw ioex;
		} catch (Exception ex) {
			throw ex;
		}
	}
}
