/*
 * Builds request frames for a serial device protocol, and reassembles and decodes the reply
 * frames, passing decoded values to callbacks. Each request builder assembles a hex string and
 * stores the resulting bytes in LAST_TX. That string is a start byte, a command, a two-byte
 * big-endian length, a zero status byte, the data, a one-byte additive checksum and an end byte.
 * Incoming bytes go to appendBuffer, which drops exact echoes of LAST_TX and gathers bytes until a
 * frame of length + 9 is complete; parseBuffer then decodes it by command and calls
 * ConnectionManager or DisplayFSM callbacks. Display content arrives in chunks: a display request
 * for position 0 starts a new DisplayLCDResponse, and each reply with a nonzero next position is
 * followed by a call to ConnectionManager.getDisplayMeta until the next position is 0. All parser
 * state is static and shared by every caller.
 */
package com.elsano.atxremoteviewer.helpers;

import com.elsano.atxremoteviewer.data.AnalogValResponse;
import com.elsano.atxremoteviewer.data.DisplayLCDResponse;
import com.elsano.atxremoteviewer.data.FlashInfoResponse;
import com.elsano.atxremoteviewer.data.IODigitValResponse;
import com.elsano.atxremoteviewer.data.PowerValResponse;
import com.elsano.atxremoteviewer.services.ConnectionManager;
import com.elsano.atxremoteviewer.services.DisplayFSM;
import com.syvilix.generalutils.Print;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CommParser {

	/**
	 * Command byte taken from offset 3 of the frame being assembled; parseBuffer runs the moment a
	 * frame completes, so it still holds that frame's command when the switch reads it.
	 */
	private static byte CURRENT_CMD;
	/**
	 * Data length read big-endian from offsets 4 and 5 of the frame being assembled; set back to 0
	 * after each complete frame.
	 */
	private static int CURRENT_DATA_LEN;
	/**
	 * Copy of CURRENT_DATA_LEN for the frame handed to parseBuffer.
	 */
	private static int DATA_LEN;
	/**
	 * BUFFER_LIST collects received bytes across appendBuffer calls until a frame is whole;
	 * DATA_BUFFER is a copy of that complete frame, read by parseBuffer and cleared and nulled
	 * when it finishes.
	 */
	private static List<Byte> DATA_BUFFER, BUFFER_LIST;
	/**
	 * LAST_TX is the most recent request built by any builder, used by appendBuffer to drop an
	 * exact echo of it; PREV_LAST_TX is what LAST_TX was when the previous chunk was evaluated.
	 */
	private static byte[] LAST_TX, PREV_LAST_TX;
	private final int EXT_ANAL_CH_NUM = 12;
	/**
	 * Bit positions in the 64-bit channel mask of a 0xA8 reply; parseBuffer reads the channel
	 * values in this order.
	 */
	private static final int EXT_ANAL_CH_PESO_OLIO_NUOVO = 0;
	private static final int EXT_ANAL_CH_PESO_OLIO_ESAUSTO = 1;
	private static final int EXT_ANAL_CH_PESO_ADDITIVO = 2;
	private static final int EXT_ANAL_CH_PRESS_PS1 = 3;
	private static final int EXT_ANAL_CH_PRESS_PS2 = 4;
	private static final int EXT_ANAL_CH_TEMP_OLIO = 5;
	private static final int EXT_ANAL_CH_RPM_VENTOLA = 6;
	private static final int EXT_ANAL_CH_TEMP_AMB = 7;
	private static final int EXT_ANAL_CH_VELOCITA_PRESS_PS1 = 8;
	private static final int EXT_ANAL_CH_VELOCITA_PRESS_PS2 = 9;
	private static final int EXT_ANAL_CH_VELOCITA_PO_NUOVO = 10;
	private static final int EXT_ANAL_CH_VELOCITA_PO_ESAUSTO = 11;
	/**
	 * Display reply accumulated across chunks; replaced only when a display request is built for
	 * position 0, and 0x2A replies are skipped while it is null.
	 */
	private static DisplayLCDResponse displayLCDResponse;

	/**
	 * Turned on by every display request and off when a display reply reports next position 0.
	 */
	private static boolean isImage = false;

	/**
	 * A received frame has 7 bytes before the data and 2 after, so one with no data is 9 bytes and
	 * one with n data bytes is n + 9.
	 */
	private static final int MIN_FRAME_SIZE = 9;
	private static final int HEADER_SIZE = 7;
	private static final int FOOTER_SIZE = 2;

	/**
	 * Discards a partly received frame and the last request; PREV_LAST_TX, displayLCDResponse and
	 * isImage keep their values. Afterwards LAST_TX is empty, so the echo check in appendBuffer
	 * matches only an empty input.
	 */
	public static void resetParser(){
		LAST_TX = new byte[]{};
		BUFFER_LIST = null;
		CURRENT_CMD = 0;
		CURRENT_DATA_LEN = 0;
		DATA_LEN = 0;
		DATA_BUFFER = null;
	}


	/**
	 * Mask for channel bit i; channel 5 gives 0x20.
	 */
	private static int EXT_ANAL_CH_MASK(int i){
		return (1 << i);
	}

	/**
	 * Sum, wrapped to 8 bits, of the command, both length bytes, the zero status byte and the
	 * first datalen data bytes. With datalen 0 the data array is not read, so the single 00 byte
	 * some callers pass is never summed. Example for command 0x8B with one data byte 0x00: 0x8B +
	 * 0x00 + 0x01 + 0 + 0x00 = 0x8C.
	 */
	private static byte[] calcBCC (byte cmd, short datalen, byte[] data){
		byte bcc = cmd;
		bcc += (datalen >> 8) & 0xFF;
		bcc += datalen & 0xFF;
		bcc += 0;	//CMD STATUS, always zero
		for(int i = 0; i < datalen; i++){
			bcc += data[i];
		}

		return new byte[]{bcc};
	}

	/**
	 * Command 0x11 with no data; the checksum is just 0x11, giving bytes 02 11 00 00 00 11 03. The
	 * 0x11 case of parseBuffer decodes the reply into three text fields.
	 */
	public static byte[] getFlashInfo(){
		String header = "02";
		String destaddr = "";
		String cmd = "11";
		String datalen = "0000";
		String cmdstatus = "00";
		String footer = "03";
		// Joins the two length bytes big-endian: "0000" gives 0, "0003" gives 3.
		short datalen_short = (short) ((HexString.hexToBytes(datalen)[1] & 0xff) | HexString.hexToBytes(datalen)[0] << 8);
		String bcc = HexString.bytesToHex(calcBCC(HexString.hexToBytes(cmd)[0], datalen_short, HexString.hexToBytes("00")));
		// destaddr is empty and adds nothing, so the command sits right after the start byte here,
		// while in received frames it is at offset 3.
		String req = String.format(Locale.getDefault(), "%s%s%s%s%s%s%s", header, destaddr, cmd, datalen, cmdstatus , bcc, footer);
		LAST_TX =  HexString.hexToBytes(req);
		return LAST_TX;
	}

	/**
	 * Command 0x8B with one data byte 0x00, sent as 02 8B 00 01 00 00 8C 03; the decoded reply
	 * value goes to onParamReceived.
	 */
	public static byte[] getParam(){
		String header = "02";
		String destaddr = "";
		String cmd = "8B";
		String datalen = "0001";
		String cmdstatus = "00";
		String data = "00";
		String footer = "03";
		short datalen_short = (short) ((HexString.hexToBytes(datalen)[1] & 0xff) | HexString.hexToBytes(datalen)[0] << 8);
		String bcc = HexString.bytesToHex(calcBCC(HexString.hexToBytes(cmd)[0], datalen_short, HexString.hexToBytes(data)));
		String req = String.format(Locale.getDefault(), "%s%s%s%s%s%s%s%s", header, destaddr, cmd, datalen, cmdstatus , data, bcc, footer);
		LAST_TX =  HexString.hexToBytes(req);
		return LAST_TX;
	}

	/**
	 * Command 0xA8 with data byte 0x01, so the checksum is 0xA8 + 0x01 + 0x01 = 0xAA. The reply
	 * carries a channel mask followed by the selected channel values.
	 */
	public static byte[] getValAnalExtended(){
		String header = "02";
		String destaddr = "";
		String cmd = "A8";
		String datalen = "0001";
		String cmdstatus = "00";
		String data = "01";
		String footer = "03";
		short datalen_short = (short) ((HexString.hexToBytes(datalen)[1] & 0xff) | HexString.hexToBytes(datalen)[0] << 8);
		String bcc = HexString.bytesToHex(calcBCC(HexString.hexToBytes(cmd)[0], datalen_short, HexString.hexToBytes(data)));
		String req = String.format(Locale.getDefault(), "%s%s%s%s%s%s%s%s", header, destaddr, cmd, datalen, cmdstatus , data, bcc, footer);
		LAST_TX =  HexString.hexToBytes(req);
		return LAST_TX;
	}

	/**
	 * Command 0xA4 with no data (checksum 0xA4); the reply must carry at least 24 data bytes to be
	 * decoded.
	 */
	public static byte[] getValAnalPower(){
		String header = "02";
		String destaddr = "";
		String cmd = "A4";
		String datalen = "0000";
		String cmdstatus = "00";
		String footer = "03";
		short datalen_short = (short) ((HexString.hexToBytes(datalen)[1] & 0xff) | HexString.hexToBytes(datalen)[0] << 8);
		String bcc = HexString.bytesToHex(calcBCC(HexString.hexToBytes(cmd)[0], datalen_short, HexString.hexToBytes("00")));
		String req = String.format(Locale.getDefault(), "%s%s%s%s%s%s%s", header, destaddr, cmd, datalen, cmdstatus , bcc, footer);
		LAST_TX =  HexString.hexToBytes(req);
		return LAST_TX;
	}

	/**
	 * Command 0xA9 with no data (checksum 0xA9); the reply is decoded as three 32-bit words.
	 */
	public static byte[] getIoDigitalEx(){
		String header = "02";
		String destaddr = "";
		String cmd = "A9";
		String datalen = "0000";
		String cmdstatus = "00";
		String footer = "03";
		short datalen_short = (short) ((HexString.hexToBytes(datalen)[1] & 0xff) | HexString.hexToBytes(datalen)[0] << 8);
		String bcc = HexString.bytesToHex(calcBCC(HexString.hexToBytes(cmd)[0], datalen_short, HexString.hexToBytes("00")));
		String req = String.format(Locale.getDefault(), "%s%s%s%s%s%s%s", header, destaddr, cmd, datalen, cmdstatus , bcc, footer);
		LAST_TX =  HexString.hexToBytes(req);
		return LAST_TX;
	}

	/**
	 * Aciona Pwm dos motores
	 * @param ucDC_Mot1 - Velocidade do Motor 1
	 * @param ucDC_Mot2 - Velocidade do Motor 2
	 * @return COMMAND
	 */
	public static byte[] testSetPwm (int ucDC_Mot1, int ucDC_Mot2){

		String header = "02";
		String destaddr = "";
		String cmd = "B5";
		String cmdstatus = "00";
		String footer = "03";

		Print.d("RemoteControlDebug", "CommParser mot1 = " + ucDC_Mot1 + "" + ucDC_Mot2);

		// Data is the sub-command byte then both duty values, each cut to its low 8 bits by the
		// cast, so 300 is sent as 0x2C. Example with 0x10 and 0x20: checksum 0xB5 + 0x03 + 0x4B +
		// 0x10 + 0x20 = 0x133, kept as 0x33, giving the frame 02 B5 00 03 00 4B 10 20 33 03.
		byte[] tx_data = new byte[3];
		tx_data[0] = (byte) 0x4B; // command 4B set pwm
		tx_data[1] = (byte) ucDC_Mot1;
		tx_data[2] = (byte) ucDC_Mot2;

		// Length as four hex digits, high byte first; three data bytes give "0003".
		String datalen = String.format(Locale.getDefault(), "%s%s", HexString.bytesToHex(new byte[]{(byte) ((tx_data.length >> 8) & 0xFF)}), HexString.bytesToHex(new byte[]{(byte) (tx_data.length & 0xFF)}));

		short datalen_short = (short) ((HexString.hexToBytes(datalen)[1] & 0xff) | HexString.hexToBytes(datalen)[0] << 8);
		String bcc = HexString.bytesToHex(calcBCC(HexString.hexToByte(cmd), datalen_short, tx_data));
		String req = String.format(Locale.getDefault(), "%s%s%s%s%s%s%s%s", header, destaddr, cmd, datalen, cmdstatus , HexString.bytesToHex(tx_data), bcc, footer);
		LAST_TX =  HexString.hexToBytes(req);

		Print.w("RemoteControlDebug", "CommParser tx_data = " + HexString.bytesToHex(LAST_TX));

		return LAST_TX;
	}

	/**
	 * Comando para escrita de todos os ports
	 */
	public static byte[] setDebugIODigitalExtended(int ulOutputForceLevel){
		String header = "02";
		String destaddr = "";
		String cmd = "B5";
		//0xFF FF FF FF: Marcara de escrita, ou seja, seleciona as saidas 0 = inalterada, 1 = alterada
		//0x00 00 00 00: Valor das saidas
		String cmdstatus = "00";
		String footer = "03";

		byte[] byte_ulOutputForceLevel = Help.intToBytes(ulOutputForceLevel);

		// Eight data bytes: the four-byte write mask, all ones, then the four bytes
		// Help.intToBytes returns for the level, in that order. The frame uses command 0xB5, whose
		// reply parseBuffer only logs.
		byte[] tx_data = new byte[8];
		byte[] ulWriteMask = HexString.hexToBytes("FFFFFFFF");

		tx_data[0] = ulWriteMask[0];
		tx_data[1] = ulWriteMask[1];
		tx_data[2] = ulWriteMask[2];
		tx_data[3] = ulWriteMask[3];

		tx_data[4] = byte_ulOutputForceLevel[0];
		tx_data[5] = byte_ulOutputForceLevel[1];
		tx_data[6] = byte_ulOutputForceLevel[2];
		tx_data[7] = byte_ulOutputForceLevel[3];

		String datalen = String.format(Locale.getDefault(), "%s%s", HexString.bytesToHex(new byte[]{(byte) ((tx_data.length >> 8) & 0xFF)}), HexString.bytesToHex(new byte[]{(byte) (tx_data.length & 0xFF)}));

		short datalen_short = (short) ((HexString.hexToBytes(datalen)[1] & 0xff) | HexString.hexToBytes(datalen)[0] << 8);
		String bcc = HexString.bytesToHex(calcBCC(HexString.hexToByte(cmd), datalen_short, tx_data));
		String req = String.format(Locale.getDefault(), "%s%s%s%s%s%s%s%s", header, destaddr, cmd, datalen, cmdstatus , HexString.bytesToHex(tx_data), bcc, footer);
		LAST_TX =  HexString.hexToBytes(req);

		System.out.println("SEND DEBUG O DIGITAL EX");
		System.out.println(HexString.bytesToHex(LAST_TX));

		return LAST_TX;
	}



	/**
	 * Pegar metadadados do conteudo
	 */
	public static byte[] getDisplayLCDMetadata(boolean getInfo, boolean getData, boolean onlyIfChanged, boolean onlyDifference, int position){
		String header = "02";
		String destaddr = "";
		String cmd = "2A";
		// Bit 3 is always set, bit 0 for getInfo, bit 1 for getData, bit 2 for onlyIfChanged, bit
		// 4 for onlyDifference; getInfo with getData gives 0x0B, getData alone gives 0x0A.
		byte flags = 0x08;

		isImage = true;

		// Position 0 starts a new transfer, so a fresh object receives the chunks; later positions
		// keep appending to the current one.
		if (position == 0){
			displayLCDResponse = new DisplayLCDResponse();
		}

		System.out.println("POS --->");
		System.out.println(position);

		if (getInfo){
			flags = 0x09;
		}

		if (getData){
			flags |= 0x02;
		}

		if (onlyIfChanged) {
			flags |= 0x04;
		}

		if (onlyDifference){
			flags |= 0x10;
		}


		String datalen = "0003";
		String cmdstatus = "00";
		String footer = "03";
		short datalen_short = (short) ((HexString.hexToBytes(datalen)[1] & 0xff) | HexString.hexToBytes(datalen)[0] << 8);

		// Three data bytes: the flags, then the position big-endian, so position 300 becomes 01
		// 2C; positions above 65535 lose their high bits.
		String data = HexString.bytesToHex(new byte[]{flags, (byte) (position >> 8), (byte) position});
		String bcc = HexString.bytesToHex(calcBCC(HexString.hexToByte(cmd), datalen_short, HexString.hexToBytes(data)));
		String req = String.format(Locale.getDefault(), "%s%s%s%s%s%s%s%s", header, destaddr, cmd, datalen, cmdstatus , data, bcc, footer);
		LAST_TX =  HexString.hexToBytes(req);


		System.out.println("SENDING ---->");
		System.out.println(HexString.bytesToHex(LAST_TX));

		if (HexString.bytesToHex(LAST_TX).equals("")){
			System.out.println("Sending wrong FLAG! --->");
			System.out.println(flags);
		}

		return LAST_TX;
	}

	/**
	 * Reassembles reply frames from bytes that may arrive split across calls, or with several
	 * frames in one call. Input identical to the last request counts as an echo and is dropped
	 * whole.
	 */
	public static void appendBuffer(byte[] data){

		if (Arrays.equals(data, LAST_TX)){
			System.out.println(HexString.bytesToHex(LAST_TX) + " " + HexString.bytesToHex(data) + " Are equal. Ignoring --");
			return;
		} else if (Arrays.equals(data, PREV_LAST_TX)){
			System.out.println("==== DATA IS SAME AS PREVIOUS ====");
		}

		System.out.println("Evaluating data: " + HexString.bytesToHex(data) + " LAST_TX: " + HexString.bytesToHex(LAST_TX));
		PREV_LAST_TX = LAST_TX;


		if (BUFFER_LIST == null){
			BUFFER_LIST = new ArrayList<Byte>();
		}

		for(byte b: data){

			BUFFER_LIST.add(b);

			// Command and length are read again on every byte once their offsets exist; the frame
			// end is found from the length field alone.
			if (BUFFER_LIST.size() >= 4){
				CURRENT_CMD = BUFFER_LIST.get(3);
			}

			if (BUFFER_LIST.size() >= 6){
				CURRENT_DATA_LEN = byteTo16Int(BUFFER_LIST.subList(4, 6));
			}

			// Requiring 9 bytes means the length bytes at offsets 4 and 5 have been read before
			// the comparison. Example: length 0x0003 completes the frame at 12 bytes, and any
			// later bytes in the same call begin the next frame.
			if ((BUFFER_LIST.size() >= MIN_FRAME_SIZE) && (BUFFER_LIST.size() == CURRENT_DATA_LEN + MIN_FRAME_SIZE)){
				// A copy is passed so BUFFER_LIST can be replaced right after without touching the
				// frame being parsed.
				DATA_BUFFER = new ArrayList<Byte>(BUFFER_LIST);
				DATA_LEN = CURRENT_DATA_LEN;
				parseBuffer();
				BUFFER_LIST = new ArrayList<Byte>();
				CURRENT_DATA_LEN = 0;
			}
		}
	}

	/**
	 * Decodes DATA_BUFFER by CURRENT_CMD and hands the result to a callback; it runs on the
	 * caller's thread, inside appendBuffer.
	 */
	private static synchronized void parseBuffer(){

		System.out.println("Parsing buffer: ---->");
		System.out.println(DATA_BUFFER);

		List<Byte> rx_data = new ArrayList<Byte>();

		if(DATA_BUFFER != null){
			if (DATA_BUFFER.size() >= MIN_FRAME_SIZE){
				// rx_data holds only the data bytes and is a view backed by DATA_BUFFER, so it
				// must be read before DATA_BUFFER is cleared at the end; a shorter buffer leaves
				// it empty.
				rx_data = DATA_BUFFER.subList(HEADER_SIZE, DATA_BUFFER.size() - FOOTER_SIZE);
			}
		}

		PowerValResponse pv;
		AnalogValResponse av;
		IODigitValResponse io;
		FlashInfoResponse flashInfo;
		boolean getInfo, getData, getOnlyIfChanged, getChangesOnly;

		switch (CURRENT_CMD){
			case (byte) 0x8B:

				// bytesToInt masks its sum with 0xFF, so only the last data byte survives: data 01
				// 05 yields 5.
				int machineType = bytesToInt(rx_data, DATA_LEN);
				ConnectionManager.getInstance().getCallbacks().onParamReceived(machineType);

				break;
			case (byte) 0xA8:

				// The first 8 data bytes are the mask; a shorter reply is dropped with no
				// callback.
				if (rx_data.size() < 8){
					break;
				}

				av = new AnalogValResponse();

				// EXTENDED ANALOGIC CHANNELS
				long ulMask = bytesTo64Int(rx_data);
				int i = 8;	//8 perche abbiamo la maschera in comune con i digitali!

				// Each set bit consumes its field in bit order, two bytes except bits 5 and 7,
				// which take one; a set bit whose bytes are missing is skipped. Example: a mask
				// ending 0x23 (bits 0, 1, 5) reads offsets 8–9, 10–11 and 12.
				if((EXT_ANAL_CH_MASK(EXT_ANAL_CH_PESO_OLIO_NUOVO) 		& ulMask) != 0 && i + 2 <= rx_data.size())
				{
					av.setS_peso_olio_nuovo(byteToShort(rx_data.subList(i, i+2)));	//Valore con segno
					i=i+2;
				}

				if((EXT_ANAL_CH_MASK(EXT_ANAL_CH_PESO_OLIO_ESAUSTO) 	& ulMask) != 0 && i + 2 <= rx_data.size())
				{
					av.setS_peso_olio_esausto(byteToShort(rx_data.subList(i, i+2)));	//Valore con segno
					i=i+2;
				}

				if((EXT_ANAL_CH_MASK(EXT_ANAL_CH_PESO_ADDITIVO) 		& ulMask) != 0 && i + 2 <= rx_data.size())
				{
					av.setS_peso_additivo(byteToShort(rx_data.subList(i, i+2)));		//Valore con segno
					i=i+2;
				}

				if((EXT_ANAL_CH_MASK(EXT_ANAL_CH_PRESS_PS1) 			& ulMask) != 0 && i + 2 <= rx_data.size())
				{
					av.setUs_press_PS1(byteToUShort(rx_data.subList(i, i+2)));		//Valore senza segno
					i=i+2;
				}

				if((EXT_ANAL_CH_MASK(EXT_ANAL_CH_PRESS_PS2) 			& ulMask) != 0 && i + 2 <= rx_data.size())
				{
					av.setUs_press_PS2(byteToUShort(rx_data.subList(i, i+2)));		//Valore senza segno
					i=i+2;
				}

				if((EXT_ANAL_CH_MASK(EXT_ANAL_CH_TEMP_OLIO) 			& ulMask) != 0 && i < rx_data.size())
				{
					av.setC_temp_olio(rx_data.get(i) & 0xFF);
					i++;
				}

				if((EXT_ANAL_CH_MASK(EXT_ANAL_CH_RPM_VENTOLA) 			& ulMask) != 0 && i + 2 <= rx_data.size())		//Valore senza segno
				{
					av.setUs_rpm_ventola(byteToUShort(rx_data.subList(i, i+2)));
					i=i+2;
				}

				if((EXT_ANAL_CH_MASK(EXT_ANAL_CH_TEMP_AMB) 				& ulMask) != 0 && i < rx_data.size())
				{
					av.setC_temp_amb(rx_data.get(i) & 0xFF);
					i=i+1;
				}

				if((EXT_ANAL_CH_MASK(EXT_ANAL_CH_VELOCITA_PRESS_PS1) 		& ulMask) != 0 && i + 2 <= rx_data.size())
				{
					av.setS_velocita_press_PS1(byteToShort(rx_data.subList(i, i+2)));	//Valore con segno
					i=i+2;
				}

				if((EXT_ANAL_CH_MASK(EXT_ANAL_CH_VELOCITA_PRESS_PS2) 		& ulMask) != 0 && i + 2 <= rx_data.size())
				{
					av.setS_velocita_press_PS2(byteToShort(rx_data.subList(i, i+2)));	//Valore con segno
					i=i+2;
				}

				if((EXT_ANAL_CH_MASK(EXT_ANAL_CH_VELOCITA_PO_NUOVO	) 	& ulMask) != 0 && i + 2 <= rx_data.size())
				{
					av.setS_velocita_po_nuovo(byteToShort(rx_data.subList(i, i+2)));	//Valore con segno
					i=i+2;
				}

				if((EXT_ANAL_CH_MASK(EXT_ANAL_CH_VELOCITA_PO_ESAUSTO) 	& ulMask) != 0 && i + 2 <= rx_data.size())
				{
					av.setS_velocita_po_esausto(byteToShort(rx_data.subList(i, i+2)));	//Valore con segno
					i=i+2;
				}

				// EXTENDED ANALOGIC CHANNELS END

				ConnectionManager.getInstance().getCallbacks().onAnalogReceived(av);

				break;
			case (byte) 0xA4:

				// Eleven two-byte values at offsets 0 to 21, then single bytes at 22 and 23; fewer
				// than 24 bytes drops the reply.
				if (rx_data.size() < 24){
					break;
				}

				pv = new PowerValResponse();
				pv.setUsOut_Mot1(byteToUShort(rx_data.subList(0, 2)));
				pv.setUsOut_Mot2(byteToUShort(rx_data.subList(2, 4)));
				pv.setUsOut_EV1(byteToUShort(rx_data.subList(4, 6)));
				pv.setUsOut_EV2(byteToUShort(rx_data.subList(6, 8)));
				pv.setUsOut_EV3(byteToUShort(rx_data.subList(8, 10)));
				pv.setUsOut_EV4(byteToUShort(rx_data.subList(10, 12)));
				pv.setUsOut_EV5(byteToUShort(rx_data.subList(12, 14)));
				pv.setUsOut_EV6(byteToUShort(rx_data.subList(14, 16)));
				pv.setUsVin(byteToUShort(rx_data.subList(16, 18)));
				pv.setUsRpm_Mot1(byteToUShort(rx_data.subList(18, 20)));
				pv.setUsRpm_Mot2(byteToUShort(rx_data.subList(20, 22)));
				pv.setUcDC_Mot1(rx_data.get(22) & 0xFF);
				pv.setUcDC_Mot2(rx_data.get(23) & 0xFF);

				ConnectionManager.getInstance().getCallbacks().onPowerReceived(pv);

				break;
			case (byte) 0xA9:

				// Three big-endian 32-bit words at offsets 0, 4 and 8; byteTo32Int reads only the
				// first four bytes of its list, so bytes after offset 11 are ignored.
				if (rx_data.size() < 12){
					break;
				}

				io = new IODigitValResponse();
				io.setUlInputLevel(byteTo32Int(rx_data.subList(0,4)));
				io.setUlOutput(byteTo32Int(rx_data.subList(4,8)));
				io.setUlOutputRealLevel(byteTo32Int(rx_data.subList(8, rx_data.size())));

				ConnectionManager.getInstance().getCallbacks().onDigitalIOReceived(io);

				break;
			// The command used by testSetPwm and setDebugIODigitalExtended; its replies are only
			// logged, with no callback.
			case (byte) 0xB5:

				//Ignorando esses por enquanto...
				System.out.println("DEBUG: Command 0xB5 received, ignoring...");
				System.out.println(rx_data);

				break;

			case 0x11:

				flashInfo = new FlashInfoResponse();
				// Indexes DATA_BUFFER directly from the data start and stops before the last two
				// bytes.
				int item = 0;
				// Up to three text lines, each ended by LF or CR and at most 24 characters long
				for(int arrayIndex = HEADER_SIZE; DATA_LEN > 0 && (item < 3) && arrayIndex < DATA_BUFFER.size() - FOOTER_SIZE; arrayIndex++){
					StringBuilder str = new StringBuilder();

					for (int strLen = 0; strLen < 24 && arrayIndex < DATA_BUFFER.size() - FOOTER_SIZE; strLen++){
						if ((DATA_BUFFER.get(arrayIndex) == 0x0a) || DATA_BUFFER.get(arrayIndex) == 0xd){
							break;
						}

						// Each byte becomes the char with the same 0–255 code.
						str.append((char) (DATA_BUFFER.get(arrayIndex) & 0xFF));
						arrayIndex++;
					}

					if (item == 0){
						flashInfo.setSoftwareVersion(str.toString());
					} else if (item == 1){
						flashInfo.setSerialNumber(str.toString());
					} else if (item == 2){
						flashInfo.setDevice(str.toString());
					}

					item++;
				}

				ConnectionManager.getInstance().getCallbacks().onFlashInfoReceived(flashInfo);
				break;

			case 0x2A:

				// Needs a transfer started by a position-0 display request; otherwise the reply is
				// dropped.
				if (DATA_LEN != 0 && !rx_data.isEmpty() && displayLCDResponse != null){
					// The reply's first data byte holds flag bits in the same layout as the
					// request's.
					char flags = (char) (rx_data.get(0) & 0xFF);

					getInfo = (flags & 1) != 0;
					getData = (flags & 2) != 0;
					getOnlyIfChanged = (flags & 4) != 0;
					getChangesOnly = (flags & 16) != 0;

					if (flags == 0x3D){
						System.out.println("DEBUG: =============== SUBCOMMAND 3D RECEIVED? ===============");
						System.out.println(rx_data);
					}

					int pos = 1;

					// The info block after the flags is height, width, two one-byte ratios, then
					// left, top, height and width, each two-byte value big-endian. A break here
					// leaves the switch, so no callback fires and no next chunk is requested, but
					// the cleanup after the switch still runs.
					if (getInfo){
						if (rx_data.size() < pos + 16){
							break;
						}
						displayLCDResponse.setScreenHeight(byteTo16Int(rx_data.subList(pos, pos + 2)));
						pos+=2;
						displayLCDResponse.setScreenWidth(byteTo16Int(rx_data.subList(pos, pos + 2)));
						pos+=2;
						displayLCDResponse.setDataHRatio((char) (rx_data.get(pos) & 0xFF));
						pos+=1;
						displayLCDResponse.setDataVRatio((char) (rx_data.get(pos) & 0xFF));
						pos+=1;
						displayLCDResponse.setDataLeft(byteTo16Int(rx_data.subList(pos, pos + 2)));
						pos+=2;
						displayLCDResponse.setDataTop(byteTo16Int(rx_data.subList(pos, pos + 2)));
						pos+=2;
						displayLCDResponse.setDataHeight(byteTo16Int(rx_data.subList(pos, pos + 2)));
						pos+=2;
						displayLCDResponse.setDataWidth(byteTo16Int(rx_data.subList(pos, rx_data.size())));
						pos+=2;
					}

					// Data block: a mode byte, this chunk's position, the next position, then the
					// chunk's bytes, which are appended to what earlier chunks added.
					if (getData){
						if (rx_data.size() < pos + 5){
							break;
						}
						displayLCDResponse.setMode(rx_data.get(pos));
						pos += 1;
						displayLCDResponse.setPos(byteTo16Int(rx_data.subList(pos, pos + 2)));
						pos += 2;
						displayLCDResponse.setNextPos(byteTo16Int(rx_data.subList(pos, rx_data.size())));
						pos += 2;
						displayLCDResponse.appendData(rx_data.subList(pos, rx_data.size()));
					}

					// Next position 0 ends the transfer and delivers the whole response; otherwise
					// the next chunk is asked for with data always requested. For example, reply
					// next position 0x0100 leads to position 256, whose reply appends to the same
					// object.
					if (displayLCDResponse.getNextPos() == 0){
						//END
						isImage = false;

						//Pass directly to display activity:
						DisplayFSM.getInstance().getCallbacks().onDisplayLCDReceived(displayLCDResponse);

						ConnectionManager.getInstance().getCallbacks().onDisplayReceived(displayLCDResponse);
					} else {
						ConnectionManager.getInstance().getDisplayMeta(getInfo, true, getOnlyIfChanged, getChangesOnly, displayLCDResponse.getNextPos());
					}
				}

				break;
			default:
				System.out.println("COULD NOT IDENTIFY COMMAND (DEBUG: PARSER)");
				System.out.println(CURRENT_CMD);
				break;

		}

		// Clearing also empties rx_data, which is a view of this list.
		if (DATA_BUFFER != null){
			DATA_BUFFER.clear();
			DATA_BUFFER = null;
		}
	}

	/**
	 * Every byte but the last is shifted by at least 8 bits, so after the 0xFF mask the result is
	 * the last byte's 0–255 value; dataLen 0 gives 0.
	 */
	private static int bytesToInt(List<Byte> bytes, int dataLen){
		int ret = 0;

		for (int i = dataLen - 1; i >= 0; i--){
			ret = ret + ((bytes.get(i)) << (dataLen - i - 1)*8);
		}

		return ret & 0xFF;
	}

	/**
	 * Reads the first 8 bytes big-endian into a long; each byte is masked first, so none
	 * sign-extends.
	 */
	private static long bytesTo64Int(List<Byte> bytes){
		long ret = 0;

		for (int i = 7; i >= 0; i--){
			ret = ret + (((long) (bytes.get(i) & 0xFF)) << ((8 - i - 1)*8));
		}

		return ret;
	}

	/**
	 * Big-endian value of the first four bytes, so 00 00 01 02 gives 258; a top byte of 0x80 or
	 * more gives a negative int.
	 */
	private static int byteTo32Int(List<Byte> bytes){
		int ret = 0;
		for (int i = 3; i >= 0; i--){
			ret = ret + (((bytes.get(i)) & 0xFF) << (4 - i - 1)*8);
		}

		return ret;
	}


	/**
	 * Big-endian signed result: FF FE gives -2, 01 00 gives 256.
	 */
	private static short byteToShort(List<Byte> bytes){
		short ret = 0;
		for (int i = 1; i >= 0; i--){
			ret = (short) ((((bytes.get(i)) & 0xFF) << ((2 - i - 1)*8)) + ret);
		}

		return ret;
	}

	/**
	 * Same arithmetic as byteToShort, so FF FE yields -2 here too; reading it as 65534 needs a
	 * 0xFFFF mask.
	 */
	private static  short byteToUShort(List<Byte> bytes){
		short ret = 0;
		for (int i = 1; i >= 0; i--){
			ret = (short) ((((bytes.get(i)) & 0xFF) << ((2 - i - 1)*8)) + ret);
		}

		return ret;
	}

	/**
	 * Big-endian value of the first two bytes as an int from 0 to 65535; FF FE gives 65534.
	 */
	private static int byteTo16Int(List<Byte> bytes){
		int ret = 0;
		for (int i = 0; i < 2; i++){
			ret = ret + (((bytes.get(i)) & 0xFF) << (2 - i - 1)*8);
		}

		return ret;
	}

	/**
	 * Writes data big-endian into ret, which must hold at least four elements; 258 becomes 00 00
	 * 01 02.
	 */
	private static void intToBytes(int data, byte[] ret){
		ret[0] = (byte) (data >> 24);
		ret[1] = (byte) (data >> 16);
		ret[2] = (byte) (data >> 8);
		ret[3] = (byte) data;
	}
}
