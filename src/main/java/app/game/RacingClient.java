/*
 * Runs the multiplayer side of a four-slot racing game over stream sockets: a handshake with a
 * server that returns a relay address, then all race traffic through that relay. Incoming messages
 * are read by readMessage into a ten-row ring buffer and drained by processMessages, which
 * dispatches on the type byte; each handler reads the row at queueHead. Outgoing packets are built
 * into the shared sendBuffer and written by sendPacket, and race data is wrapped by sendPayload.
 * Connection progress lives in connState, where 0 opens the server link, 2 closes it once an
 * address has arrived, 3 counts retries and 4 marks the relay join. Slot tables, latencies and
 * votes are static and shared with RaceCanvas and Car.
 */
package app.game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

//The class represents the networking touch point of the game client

public class RacingClient implements GameData {
	// MY INDEX IN THE RACE ORDER
	public static short myRaceIndex; 
	// MY INDEX IN THE SLOTS ARRAY
	public static short localSlot;
	// NUMBER OF RACERS IN THE CURRENT RACE
	public static byte racerCount; 
	//CONNECTION STATE
	public static byte connState;
	/**
	 * Written into the 16-byte game-name field of hello types 0 and 4.
	 */
	public static String gameName;
	//WHETHER I AM THE HOST
	public static boolean isHost;
	public static byte onlineMenuChoice;
	public static byte raceStarted;
	public static byte raceInProgress;
	public static byte leaderSlot;
	/**
	 * Set to the current time when the server confirms the join.
	 */
	public static long lastUpdateTime; 
	/**
	 * Stays 1 after a non-host client has sent its finish status, so handleTiming does not send it
	 * again.
	 */
	public static int finishSent;
	/**
	 * Guard that lets sendResults run its body once until it is cleared.
	 */
	public static int resultsSent; 
	public static byte queueEnd; 
	public static String statusText;
	public static String noticeText;
	public static String hintText;
	public static String tagText;
	/**
	 * Ten ping rounds of three longs each: send time, receive time and half the round trip in
	 * milliseconds.
	 */
	public static long[] pingSamples = new long[30];
	/**
	 * Two bytes per slot: the voted track and the voter's unlocked-track value; -1 marks no vote.
	 */
	public static byte[] trackVotes = new byte[8];
	/**
	 * Countdown for the network notice; tickOverlayTimer lowers it and acts when it reaches 0.
	 */
	public static short overlayTimer; 
	/**
	 * Set when the notice runs out in mode 1; handleTiming then sends a quit on the next ping
	 * reply.
	 */
	public static byte resetPending; 
	/**
	 * Ring of ten incoming messages of up to 150 bytes each; rows from queueHead up to but not
	 * including queueEnd are processed.
	 */
	private static byte[][] messageBuffer = new byte[10][150];

	public static short[] playerIds = new short[4];
	public static String[] playerNames = new String[4];
	/**
	 * Per-slot state codes; 0 marks a free slot, 5 is set when a race starts and 6 after the
	 * server link closes.
	 */
	public static byte[] slotStates = new byte[4];
	/**
	 * Order value for each slot, chosen by findFreeIndex or set to the slot index by
	 * handlePlayerList.
	 */
	public static byte[] slotOrder = new byte[4];
	public static byte freeMarks[] = new byte[4];
	/**
	 * Player ids in race order, built from the slots in state 7 when the start message arrives.
	 */
	public static short[] raceOrder = new short[4];
	/**
	 * One-way latency in milliseconds per slot.
	 */
	public static short[] latencies = new short[4];

	private byte queueHead;
	private String serverUrl = MainClass.instance.getAppProperty("serverUrl");
	private String relayUrl;
	private StreamConnection socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private StreamConnection relaySocket;
	private OutputStream relayOutput;
	/**
	 * Session bytes from the address message, sent after the relay header by connectRelay.
	 */
	private byte[] sessionData = new byte[22]; 
	private static byte[] sendBuffer;
	private byte[] secretKey = new byte[16];
	/**
	 * Sequence number written little-endian into bytes 2 and 3 of each header packet; as a short
	 * it wraps after 32767.
	 */
	private short sendSeq;
	/**
	 * Sequence of the last ping, matched against replies in handleTiming.
	 */
	private short pingSequence;
	private short ownPlayerId;
	private byte[] payload;
	private int retryCount;

	//CONSTRUCTOR
	public RacingClient() {
		for(int i = 0; i < 4; i++)
			slotStates[i] = 0; 
		sendSeq = (short)0;
	}
	//READS MESSAGE FROM SERVER
	public int readMessage(byte index) {
		// Reads one byte at a time into row index. The first byte must be 1 or 65, otherwise 0 is
		// returned, as it is on an IOException. Bytes 2 and 3 hold a little-endian payload length
		// and the loop stops once size equals 4 plus that length; for example 65, 0x20, 0x06, 0x00
		// ends after 10 bytes. At end of stream the partial size is returned. A row holds 150
		// bytes, so only payloads of at most 146 bytes fit.
		int nextByte, size;
		size = 0;
		do {
			try {
				nextByte = inputStream.read();
				if (size == 0 && nextByte != 1 && nextByte != 65) {
					return 0; // UNEXPECTED MESSAGE START
				}
			} catch (IOException exception) {
				return 0;
			}
			if (nextByte == -1)
				break; // END OF STREAM
			messageBuffer[index][size] = (byte)(nextByte & 0xFF);
			size++;
		} while (size <= 3 || size - 4 != ((messageBuffer[index][3] << 8)
						 & 0xFF00 | messageBuffer[index][2] & 0xFF));
		return size;
	}
	//PROCESS QUEUED MESSAGES FROM SERVER
	// TRAVERSES MESSAGE LOG TO DETERMINE THE MESSAGE TYPE
	public void processMessages() {
		// Handles each row from queueHead until it meets queueEnd; byte 1 of the row selects the
		// handler, and unknown types are skipped.
		while (queueHead != queueEnd) {
			switch (messageBuffer[queueHead][1]) {
			case (byte)0x8B: 
				handleStatus();
				break;
			case (byte)0xA8: 
				handleServerError();
				break;
			case (byte)0x01: 
				handleJoin();
				break;
			case (byte)0x06: 
				handleTiming();
				break;
			case (byte)0x0C: 
				handleAddress();
				break;
			case (byte)0x20: 
				handleEvent();
				break;
			case (byte)0x5E: 
				addPlayer();
				break;
			case (byte)0x5F: 
				removePlayer();
				break;
			case (byte)0x61: 
				handlePlayerList();
				break;
			default:
				break;
			}
			// The head moves only after the handler returns, because every handler reads
			// messageBuffer[queueHead]; it wraps from 9 back to 0.
			queueHead++;
			if (queueHead == 10)
				queueHead = 0;
		}
	}
	//COUNTS ACTIVE SLOTS IN SLOT ARRAY
	public short countActive() {
		short activeCount = 0; 
		for (byte index = (byte)0; index < 4; index++)
			if (slotStates[index] != 0)
				activeCount++;
		return activeCount;
	}
	// COUNTS DOWN THE NETWORK NOTICE; AT 0 RESETS OR QUEUES A QUIT
	public void tickOverlayTimer() {
		// While the local slot is racing (state 5) outside canvas state 9 the timer drops by one
		// per call, otherwise by six; a timer of 30 lasts 30 racing calls but only 5 otherwise.
		if (overlayTimer != 0) {
			if (slotStates[localSlot] == 5
					&& RaceCanvas.state != 9)
				overlayTimer--;
			else
				overlayTimer -= 6;
			if (overlayTimer <= 0) {
				overlayTimer = (short)0;
				// Mode 2 comes from a server status and resets at once; mode 1 comes from
				// removePlayer and only sets resetPending, which handleTiming turns into a quit on
				// the next ping reply.
				if (RaceCanvas.netOverlay == 2)
					resetSession();
				else
					resetPending = (byte)1;
				RaceCanvas.netOverlay = (byte)0;
			}
		}
	}
	//MEASURES PING AND THEN SORTS PING SAMPLES
	public void measurePing() {
		// Clears all ten rounds so the receive slots read as 0 until replies arrive.
		for (int sampleIdx = 0; sampleIdx < 30; sampleIdx++) {
			pingSamples[sampleIdx] = 0L;
		}
		for (int round = 0; round < 10; round++) {
			//SENDS PING
			if (pingSamples[round * 3] == 0L) {
				pingSamples[round * 3] = System.currentTimeMillis();
				sendPing();
				RaceCanvas.renderBusy = false;

				//WAITS FOR SERVER TO RESPOND TO THE PING
				while (pingSamples[round * 3 + 1] == 0L) {
					RaceCanvas.logicRunning = true;
					Thread.yield();
				}
				RaceCanvas.renderBusy = true;
			}
		}
		//BUBBLE SORT ON PING SAMPLES
		for (int pass = 0; pass < 9; pass++) {
			for (int step = 0; step < 9 - pass; step++) {
				if (pingSamples[step * 3 + 2] < pingSamples[(step + 1) * 3 + 2]) {
					long swap = pingSamples[step * 3 + 2];
					pingSamples[step * 3 + 2] = pingSamples[(step + 1) * 3 + 2];
					pingSamples[(step + 1) * 3 + 2] = swap;
				}
			}
		}
		//WRITES THE MEDIAN PING SAMPLE AS THIS SLOT'S LATENCY
		latencies[localSlot] = (short)pingSamples[17];
	}
	//RESETS THE MEASURED LATENCIES AND THE RACE-STARTED FLAG
	public void resetLatencies() {
		// Also clears raceStarted, so a new pre-race phase starts from zero latencies.
		for (int index = 0; index < 4; index++)
			latencies[index] = (short)0;
		raceStarted = (byte)0;
	}
	//CLEARS THE TRACK VOTES
	public void resetTrackVotes() {
		// -1 never equals a track number 0 to 3, so chooseTrack ignores these entries.
		for (int index = 0; index < 8; index++)
			trackVotes[index] = (byte)-1;
	}

	// REQUEST PING FROM SERVER
	public void sendPing() {
		// Ping packet: 65, type 5, then sendSeq low byte and high byte. pingSequence keeps this
		// value so handleTiming can tell its reply from older ones; a failed write resets the
		// session.
		sendBuffer = new byte[4];
		sendBuffer[0] = (byte)65;
		sendBuffer[1] = (byte)5;
		sendBuffer[2] = (byte)(sendSeq & 0xFF);
		sendBuffer[3] = (byte)(sendSeq >> 8 & 0xFF);
		pingSequence = sendSeq;
		sendSeq++;
		if (!sendPacket(sendBuffer)) resetSession();
	}
	//SENDS THIS SLOT'S MEASURED LATENCY
	public void sendLatency() {
		// Latency travels big-endian in payload bytes 2 and 3; receivers see subtype 8 at message
		// byte 9 and store it for the sender's slot in handleMessage.
		payload = new byte[4];
		payload[0] = (byte)0;
		payload[1] = (byte)0x8;
		payload[2] = (byte)(latencies[localSlot] >> 8 & 0xFF);
		payload[3] = (byte)(latencies[localSlot] & 0xFF); 
		if (!sendPayload((byte)0, payload)) resetSession();
	}

	//PICKS THE RACE TRACK FROM THE VOTES
	public byte chooseTrack() {
		// Counts votes for tracks 0 to 3 from the even entries of trackVotes. Ties go to the
		// highest track because of >=: votes 1, 1, 3, 3 give counts 0, 2, 0, 2 and pick track 3,
		// and with no votes at all track 3 is picked as well.
		byte voteCounts[] = {0, 0, 0, 0};
		byte maxCount = 0;
		int bestTrack = 0;
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++)
				if (trackVotes[j * 2] == (byte)i)
					voteCounts[i]++;
		}
		//FIND MOST VOTED TRACK
		for (int i = 0; i < 4; i++) {
			if (voteCounts[i] >= maxCount) {
				maxCount = voteCounts[i];
				bestTrack = i;
			}
		}
		// Every player who voted must have the winning track unlocked according to
		// RaceCanvas.isTrackUnlocked with their unlocked-track value; the first one who does not
		// makes the method return a random track instead.
		for (int i = 0; i < 4; i++) {
			//IF THE PLAYER HAS NOT VOTED
			if (trackVotes[i * 2 + 1] == -1)
				continue;

			//IF THE PLAYER HAS THE TRACK UNLOCKED
			if (RaceCanvas.isTrackUnlocked((byte)bestTrack, trackVotes[i * 2 + 1])) 
				continue;

			//ELSE A RANDOM TRACK OF THE FIRST THREE
			return (byte)RaceCanvas.randomUpTo(2);
		}
		return (byte)bestTrack;
	}
	//SENDS STATUS FOR CURRENT SLOT
	public void sendStatus(byte status) {
		// Payload is 0 followed by the status. Receivers handle it in handleMessage, where codes
		// 4, 8, 9, 10, 11 and 12 have their own branches and any other value is stored as the
		// sender's slot state.
		payload = new byte[2];
		payload[0] = (byte)0;
		payload[1] = status;
		if (!sendPayload((byte)0, payload))
			resetSession();
	}
	//SENDS THIS PLAYER'S TRACK VOTE
	public void sendTrackVote(byte track) {
		// Sends the chosen track together with MainClass.unlockedTracks; the host stores both for
		// the sender's slot, and every receiver marks that slot with state 7.
		payload = new byte[4];
		payload[0] = (byte)0;
		payload[1] = (byte)12;
		payload[2] = track;
		payload[3] = MainClass.unlockedTracks;
		if (!sendPayload((byte) 0, payload)) {
			resetSession();
		}
	}

	//HOST SENDS THE RACE START: LATENCY, START DELAY, TRACK
	public void sendRaceStart(short startDelay, byte track) {
		// After 0 and 11 come the host latency big-endian, the start delay big-endian and the
		// track. Receivers subtract both latencies from the delay before they wait.
		payload = new byte[7];
		payload[0] = (byte)0;
		payload[1] = (byte)11;
		payload[2] = (byte)(latencies[localSlot] >> 8 & 0xFF);
		payload[3] = (byte)(latencies[localSlot] & 0xFF); 
		payload[4] = (byte)(startDelay >> 8 & 0xFF);
		payload[5] = (byte)(startDelay & 0xFF);
		payload[6] = track;
		if (!sendPayload((byte)0, payload)) {
			resetSession();
		}
	}
	//MAIN NETWORK ERROR HANDLER
	public void handleError() {
		resetSession(); 
	}
	//RESET CONNECTION STATE
	public void resetSession() {
		// Closes the relay link first, then puts the canvas back on menu screen 0 with the first
		// default menu item.
		closeConnection();
		RaceCanvas.menuState = (byte)0; 
		RaceCanvas.stateTicks = 0;
		RaceCanvas.instance.setScreen((byte)0, GameData.defaultMenuItems[0]);
		RaceCanvas.pendingScreen = (byte)1; 
	}
	//SENDS QUIT + RESET SESSION
	public void sendQuitAndReset() {
		// The quit packet is only 65 and type 2, with no sequence number; the send result is
		// ignored because the session is reset either way.
		sendBuffer = new byte[2];
		//CONSTRUCT QUIT PACKET
		sendBuffer[0] = (byte)65;
		sendBuffer[1] = (byte)2;
		//SEND PACKET
		sendPacket(sendBuffer);
		//END MULTIPLAYER SESSION
		resetSession();
	}
	// SENDS QUIT MESSAGE TO SERVER THEN DISPOSES & RESETS SCREEN
	public void sendQuit() {
		// Same quit packet as sendQuitAndReset; handleError leads to the same resetSession call.
		sendBuffer = new byte[2];
		sendBuffer[0] = (byte)65;
		sendBuffer[1] = (byte)2;
		sendPacket(sendBuffer);
		//END MULTIPLAYER SESSION
		handleError();
	}
	
	//UPDATES HAND SHAKE BETWEEN CONNECTION MANAGER AND SERVER
	public boolean updateConnection() {
		// Performs one step of the server handshake per call, always with hello type 0, so the
		// caller must keep calling while the handlers move connState. Step 0 opens the server
		// socket and waits in state 1, step 2 closes it after handleAddress and returns true, and
		// step 3 counts retries. An exception only returns false and does not reset the session.
		boolean success = false;
		try {
			switch (connState) {
			//SERVER HELLO
			case 0: 
				socket = (StreamConnection)Connector.open(serverUrl);
				outputStream = socket.openOutputStream();
				outputStream.write(buildHello((byte)0));
				outputStream.flush();
				inputStream = socket.openInputStream();
				connState = 1;
				RaceCanvas.logicRunning = true;
				break;
			//CLOSE SERVER CONNECTION
			case 2: 
				outputStream.close();
				inputStream.close();
				socket.close();
				slotStates[localSlot] = (byte)6;
				RaceCanvas.pendingAction = (byte)0;
				connState = 0;
				success = true;
				break;
			//RETRY
			case 3:
				// retryCount is zeroed by the status and error handlers; only the call that brings
				// it to exactly 5 resets the session.
				retryCount++;
				if (retryCount == 5)
					resetSession();
				break;
			default:
				break;
			}
			return success;
		} catch (Exception exception) {
			return false;
		}
	}
	//RESETS ALL MULTIPLAYER STATE
	public void resetState() {
		// leaderSlot 127 matches the starting tag in updateLeader and is not a real slot.
		// playerNames[0] is kept because localSlot becomes 0 and buildHello sends that name.
		isHost = false;
		// LEADER 
		leaderSlot = 127;
		
		localSlot = (byte)0;
		queueHead = (byte)0;
		queueEnd = (byte)0;
		overlayTimer = 0;
		resetPending = (byte)0;
		racerCount = 0;
		RaceCanvas.netOverlay = (byte)0;
		// 100 ms is the neutral frame time; followHostPace keeps it between 50 and 150 ms, and
		// adjustBalance eases it back down to 100.
		RaceCanvas.frameTimeMs = 100L;
		for (int index = 0; index < 4; index++) {
			slotStates[index] = (byte)0;
			playerIds[index] = (short)0;
			if (index != 0)
				playerNames[index] = "";
		}
		RaceCanvas.mode = 1;
		//CURRENT THREAD IS NO LONGER BUSY
		RaceCanvas.logicRunning = false; 
		RaceCanvas.ready = false; 
	}
	//ESTABLISH CONNECTION BETWEEN CONNECTION MANAGER & SERVER
	public boolean connect(byte helloType) {
		// Same step machine as updateConnection but with a chosen hello type, and here an
		// exception resets the session. Returning true in step 2 leaves connState at 0, the state
		// connectRelay needs to open the relay.
		boolean success = false;
		try {
			switch (connState) {
			case 0: 
				//SERVER HELLO
				socket = (StreamConnection)Connector.open(serverUrl);
				outputStream = socket.openOutputStream();
				outputStream.write(buildHello(helloType));
				outputStream.flush();
				inputStream = socket.openInputStream();
				connState = 1;
				RaceCanvas.logicRunning = true;
				break;
			case 2:
				//CLOSE SERVER CONNECTION
				outputStream.close();
				inputStream.close();
				socket.close();
				success = true;
				slotStates[localSlot] = (byte)6;
				RaceCanvas.pendingAction = (byte)0;
				connState = 0;
				break;
			case (byte)0x03: 
				//RETRY
				retryCount++;
				if (retryCount == 5)
					//TOO MANY ATTEMPTS - ELIMINATED
					resetSession(); 
				break;
			default:
				break;
			}
		} catch (Exception exception) {
			resetSession();
	    }
		return success;
	}
	//CONNECTS RELAY LAYER
	public boolean connectRelay() {
		// Step 0 opens the relay at relayUrl and sends a 26-byte packet of 65, type 0, the
		// sequence number and the 22 session bytes from handleAddress; reads switch to the relay
		// socket here. Step 4, set by handleJoin, is the only step that returns true.
		boolean success = false;
	    try {
	    	switch (connState) {
	    	case 0:
	    		//CONSTRUCT RELAY NOTIFY (ROUTING) PACKET
	    		sendBuffer = new byte[26]; 
	    		sendBuffer[0] = (byte)65;
	    		//REQUEST RELAY NOTIFY
	    		sendBuffer[1] = (byte)0;
	    		sendBuffer[2] = (byte)(sendSeq & 0xFF);
	    		sendBuffer[3] = (byte)(sendSeq >> 8 & 0xFF);
				sendSeq++;
	    		// Must come after sendBuffer is allocated, because copyInto writes into that
	    		// field.
	    		copyInto(sessionData, (short)4, (short)22);
	    		//SEND RELAY NOTIFICATION TO ROUTING
	    		relaySocket = (StreamConnection)Connector.open(relayUrl);
	    		relayOutput = relaySocket.openOutputStream();
	    		relayOutput.write(sendBuffer);
	    		relayOutput.flush();
			    inputStream = relaySocket.openInputStream();
			    connState = 1;
			    RaceCanvas.logicRunning = true;
			    break;
	    	case 3:
	    		retryCount++;
	    		if(retryCount == 5)
	    			resetSession();
	    		break;
	    	case 4:
	    		RaceCanvas.pendingAction = (byte)0;
	    		success = true;
	    		break;
	    	default:
	    		break;
	    	}
	    } catch(Exception event) {
	    	resetSession();
	    }
	    return success;
	}
	//SENDS A REQUEST MESSAGE TO THE SERVER
	public boolean sendRequest(byte requestCode) {
		// Six-byte request: header 65, type 20, the sequence number, the request code and a zero
		// byte.
		sendBuffer = new byte[6];
		sendBuffer[0] = (byte)65;
		sendBuffer[1] = (byte)20;
		sendBuffer[2] = (byte)(sendSeq & 0xFF);
		sendBuffer[3] = (byte)(sendSeq >> 8 & 0xFF);
		sendSeq++;
		sendBuffer[4] = requestCode;
		sendBuffer[5] = 0;
		return sendPacket(sendBuffer);
	}

	// SENDS PACKET WITH TWO IDENTIFIERS TO SERVER
	public boolean sendPair(byte sourceId, byte destId) {
		// Each id is followed by a zero byte, giving an 8-byte type 22 packet.
		sendBuffer = new byte[8];
		sendBuffer[0] = (byte)65;
		sendBuffer[1] = (byte)22;
		sendBuffer[2] = (byte)(sendSeq & 0xFF);
		sendBuffer[3] = (byte)(sendSeq >> 8 & 0xFF);
		sendSeq++;
		sendBuffer[4] = sourceId;
		sendBuffer[5] = 0; 
		sendBuffer[6] = destId;
		sendBuffer[7] = 0; 
		
		return sendPacket(sendBuffer);
	}
	/**
	 * Nine-byte type 31 packet: the sequence number, the action code, a zero, the flag, a zero and
	 * a trailing 0xFF.
	 */
	public boolean sendAction(byte actionCode, byte flag) {
	    sendBuffer = new byte[9];
	    sendBuffer[0] = (byte)65;
	    sendBuffer[1] = (byte)31;
	    sendBuffer[2] = (byte)(sendSeq & 0xFF);
	    sendBuffer[3] = (byte)(sendSeq >> 8 & 0xFF);
	    sendSeq++;
	    sendBuffer[4] = actionCode;
	    sendBuffer[5] = 0;
	    sendBuffer[6] = flag;
	    sendBuffer[7] = 0;
	    sendBuffer[8] = (byte)0xFF;
	    return sendPacket(sendBuffer);
	}
	//CLOSES CONNECTION CHANNEL WITH SERVER
	private void closeConnection() {
		// The three closes share one try, so if one throws, including when the relay was never
		// opened, the later closes are skipped; the state resets below still run.
		RaceCanvas.logicRunning = false;
		try {
			relayOutput.close();
			inputStream.close();
			relaySocket.close();
		} catch (Exception exception) {}
		RaceCanvas.netMode = false; 
		slotStates[localSlot] = 0;
		connState = 0;
		RaceCanvas.frameTimeMs = 100L;
	}
	//ROUTES INCOMING DATA TO CORRECT HANDLING MODULES
	private void handleMessage() {
		// Byte 9 is the payload subtype, since payload byte 0 lands at byte 8 and the sender id
		// sits in bytes 4 and 5. Subtype 10 asks for this client's status, which is answered at
		// once.
		if (messageBuffer[queueHead][9] == 10) {
			sendStatus(slotStates[localSlot]);
		} else if (messageBuffer[queueHead][9] == 8) {
			// The sender is matched by its little-endian id in bytes 4 and 5; the latency in bytes
			// 10 and 11 is big-endian, as sendLatency writes it.
			for (int idx = 0; idx < 4; idx++) {
				if (playerIds[idx] != (messageBuffer[queueHead][5] << 8 & 0xFF00 |
								messageBuffer[queueHead][4] & 0xFF)) continue;
				latencies[idx] = (short)(messageBuffer[queueHead][10] << 8 & 0xFF00 |
							messageBuffer[queueHead][11] & 0xFF);
				break;
			}
			RaceCanvas.logicRunning = false;
		} else if (messageBuffer[queueHead][9] == (byte)12) {
			// findSlot marks the voter with state 7 on every client, but only the host keeps the
			// vote; a sender not found in the table gives 4 and is ignored.
			int slotIdx = findSlot((byte)7);
			if (isHost && slotIdx < 4) {
				trackVotes[slotIdx * 2] = messageBuffer[queueHead][10];
				trackVotes[slotIdx * 2 + 1] = messageBuffer[queueHead][11];
			}
			RaceCanvas.logicRunning = false;
		} else if (messageBuffer[queueHead][9] == 11) {
			// Only clients already in state 7 start the race; others just mark the sender with
			// state 5.
			if (slotStates[localSlot] == 7) {
				RaceCanvas.logicRunning = false;
				// The host's latency arrives with the start and is stored under leaderSlot, so
				// leaderSlot must name the host here.
				latencies[leaderSlot] = (short)
							(messageBuffer[queueHead][10] << 8 & 0xFF00 |
							messageBuffer[queueHead][11] & 0xFF);
				// START DELAY REDUCED BY BOTH MEASURED LATENCIES
				long startDelay = (messageBuffer[queueHead][12] << 8 & 0xFF00 |
						messageBuffer[queueHead][13] & 0xFF) - (latencies[localSlot] + latencies[leaderSlot]);
				// With a delay of 3000 and latencies of 120 and 80 the wait is 2800 ms, plus the
				// fixed 1000 added below. Race order lists the state-7 slots in slot order, so
				// states 7, 1, 7, 7 with localSlot 2 give three racers and myRaceIndex 1.
				racerCount = 0;
				for (int idx = 0; idx < 4; idx++) {
					if (slotStates[idx] != 7)
						continue;
					raceOrder[racerCount] = playerIds[idx];
					if (localSlot == idx)
						myRaceIndex = racerCount;
					racerCount++;
				}
				RaceCanvas.selectedTrack = messageBuffer[queueHead][14];
				RaceCanvas.currentTrack = RaceCanvas.selectedTrack;
				RaceCanvas.stateTicks = 1;
				RaceCanvas.redrawFlag = 1;
				raceStarted = 1;
				// Inside the lock, the setup is padded so that startRace plus the wait after it
				// takes at least 5000 ms; if startRace took 1200 ms the wait is 3800 ms, and if it
				// took longer there is no wait.
				synchronized (this) {
					RaceCanvas.instance.runFrames(1);
					RaceCanvas.busyWait(startDelay + 1000L);
					slotStates[localSlot] = 5;
					long startTime = System.currentTimeMillis();
					RaceCanvas.instance.startRace();
					long endTime = System.currentTimeMillis();
					if (startTime + 5000L > endTime)
						RaceCanvas.busyWait(startTime + 5000L - endTime);
					RaceCanvas.instance.changeState((byte)4);
					RaceCanvas.loopCount = 0;
				}
			} else {
				findSlot((byte)5);
			}
		} else if (messageBuffer[queueHead][9] == 4) {
			RaceCanvas.logicRunning = false;
			// A finish notice from a client makes the host send results, but only while the host
			// is racing in canvas state 4.
			if (slotStates[localSlot] == 5 && RaceCanvas.state == 4 && isHost)
				sendResults();
		} else if (messageBuffer[queueHead][9] == 9) {
			RaceCanvas.logicRunning = false;
			if (slotStates[localSlot] != 5 || RaceCanvas.state != 4)
				return;
			// Entry i covers bytes 10+5i to 14+5i: a big-endian time and then a race index, both
			// mapped to local seats through this client's row of raceIndexToSeat.
			for (byte driverIndex = 0; driverIndex < Car.carCount; driverIndex++) {
				byte seat = GameData.raceIndexToSeat[myRaceIndex][driverIndex];
				RaceCanvas.cars[seat].totalTime = 
							messageBuffer[queueHead][10 + driverIndex * 5] << 24 & ~0xFFFFFF |
							messageBuffer[queueHead][11 + driverIndex * 5] << 16 & 0xFF0000 |
							messageBuffer[queueHead][12 + driverIndex * 5] << 8 & 0xFF00 |
							messageBuffer[queueHead][13 + driverIndex * 5] & 0xFF;
				Car.positionOrder[driverIndex] = GameData.raceIndexToSeat[myRaceIndex][messageBuffer[queueHead][14 + driverIndex * 5]];
			}
			RaceCanvas.instance.changeState((byte)9);
		} else {
			// Any other subtype is a status value; an unknown sender (slot 4) is ignored.
			int remoteSlot = findSlot(messageBuffer[queueHead][9]);
			if (remoteSlot == 4)
				return;
			// A client in state 2, or on canvas state 9, joins in when a peer reports 3, 5 or 7:
			// it moves to 3, broadcasts that and clears latencies, and raceInProgress records
			// whether the peer was already racing.
			if (slotStates[localSlot] == 2 || RaceCanvas.state == 9) {
				if (slotStates[remoteSlot] == 3 || slotStates[remoteSlot] == 5 || slotStates[remoteSlot] == (byte)7) {
					slotStates[localSlot] = 3;
					sendStatus((byte)3);
					resetLatencies();
					RaceCanvas.instance.changeState((byte)3);
					if (slotStates[remoteSlot] == 5)
						raceInProgress = 1;
				}
			} else if (slotStates[remoteSlot] != 5)
				raceInProgress = 0;
		}
	}
	//FINDS INDEX OF SLOT BEING PROCESSED
	private int findSlot(byte newStatus) {
		// Returns the slot whose id matches bytes 4 and 5 after storing newStatus there, or 4 when
		// no slot matches and nothing is stored.
		int idx;
		for (idx = 0; idx < 4; idx++) {
			if (playerIds[idx] != (messageBuffer[queueHead][5] << 8 & 0xFF00 |
							messageBuffer[queueHead][4] & 0xFF)) 
				continue;
			slotStates[idx] = newStatus;
			break;
		}
		return idx;
	}
	//SENDS A STATE UPDATE PACKET
	private synchronized void sendFullState() {
		// Record layout for payload type 1: car state, angle, the top 16 bits of x and of y,
		// speed, four bytes of stateTicks, race index, low 16 bits of frameTimeMs, pending key and
		// segment. applyRecord reads the same fields from bytes 9 to 25, so any change must be
		// made on both sides.
		payload = new byte[18];
		payload[0] = (byte)1;
		payload[1] = RaceCanvas.cars[0].encodeState();
		payload[2] = RaceCanvas.cars[0].angle;
		int x = RaceCanvas.cars[0].xPos;
		int y = RaceCanvas.cars[0].yPos;
		int speed = RaceCanvas.cars[0].speed;
		payload[3] = (byte)(x >> 24 & 0xFF);
		payload[4] = (byte)(x >> 16 & 0xFF);
		payload[5] = (byte)(y >> 24 & 0xFF);
		payload[6] = (byte)(y >> 16 & 0xFF);
		payload[7] = (byte)(speed >> 8 & 0xFF);
		payload[8] = (byte)(speed & 0xFF);
		payload[9] = (byte)(RaceCanvas.stateTicks >> 24 & 0xFF);
		payload[10] = (byte)(RaceCanvas.stateTicks >> 16 & 0xFF);
		payload[11] = (byte)(RaceCanvas.stateTicks >> 8 & 0xFF);
		payload[12] = (byte)(RaceCanvas.stateTicks & 0xFF);
		payload[13] = (byte)myRaceIndex;
		payload[14] = (byte)(RaceCanvas.frameTimeMs >> 8 & 0xFF);
		payload[15] = (byte)(RaceCanvas.frameTimeMs & 0xFF);
		payload[16] = RaceCanvas.pendingKey;
		payload[17] = (byte)RaceCanvas.cars[0].segment;
		if (!sendPayload((byte)1, payload))
			resetSession();
	}
	//SEND PLAYER TIME TO THE GROUP
	private synchronized void sendTime() {
		// Payload type 4 carries the local total time big-endian and the race index; only the host
		// applies it, in applyRaceUpdate.
		payload = new byte[6];
		payload[0] = (byte)4;
		payload[1] = (byte)(RaceCanvas.cars[0].totalTime >> 24 & 0xFF);
		payload[2] = (byte)(RaceCanvas.cars[0].totalTime >> 16 & 0xFF);
		payload[3] = (byte)(RaceCanvas.cars[0].totalTime >> 8 & 0xFF);
		payload[4] = (byte)(RaceCanvas.cars[0].totalTime & 0xFF);
		payload[5] = (byte)myRaceIndex;
		if (!sendPayload((byte)1, payload))
			resetSession();
	}
	//SENDS RACE TIMES AND FINISHING ORDER TO THE GROUP
	private synchronized void sendResults() {
		// resultsSent lets the results go out only once, even though both handleTiming and
		// handleMessage can call this.
		if (resultsSent != 0)
			return;
		resultsSent = 1;
		for (byte idx = 0; idx < Car.carCount; idx++) {
			// Cars with no time, and the local car when it has not finished, get 268435455 before
			// sorting; that value fits the four time bytes sent.
			if (RaceCanvas.cars[idx].totalTime == 0 || (idx == 0 && RaceCanvas.cars[0].finished == 0))
				RaceCanvas.cars[idx].totalTime = 268435455;
		}
		Car.sortByPosition((byte)0);
		// Two header bytes, then five per car, so three cars give 17 bytes; other clients read
		// subtype 9 in handleMessage.
		payload = new byte[Car.carCount * 5 + 2];
		payload[0] = (byte)0;
		payload[1] = (byte)9;
		for (byte idx1 = 0; idx1 < Car.carCount; idx1++) {
			payload[idx1 * 5 + 2] = (byte)(RaceCanvas.cars[idx1].totalTime >> 24 & 0xFF);
			payload[idx1 * 5 + 3] = (byte)(RaceCanvas.cars[idx1].totalTime >> 16 & 0xFF);
			payload[idx1 * 5 + 4] = (byte)(RaceCanvas.cars[idx1].totalTime >> 8 & 0xFF);
			payload[idx1 * 5 + 5] = (byte)(RaceCanvas.cars[idx1].totalTime & 0xFF);
			payload[idx1 * 5 + 6] = Car.positionOrder[idx1];
		}
		if (!sendPayload((byte)1, payload))
			resetSession();
		RaceCanvas.instance.changeState((byte)9);
	}
	//HANDLES THE SERVER'S JOIN CONFIRMATION
	private void handleJoin() {
		// The own id is little-endian in bytes 6 and 7; if no slot holds it, localSlot stays as it
		// was. connState 4 then lets connectRelay return true.
		ownPlayerId = (short)(messageBuffer[queueHead][7] << 8 & 0xFF00 | messageBuffer[queueHead][6] & 0xFF);
		for (int i = 0; i < 4; i++) {
			if (playerIds[i] != ownPlayerId)
				continue;
			localSlot = (short)i;
			break;
		}
		updateLeader();
		connState = 4;
		lastUpdateTime = System.currentTimeMillis();
		RaceCanvas.logicRunning = false;
	}
	//UPDATES STATE OF GROUP LEADER VALUE
	private void updateLeader() {
		// The leader is the active slot whose name has the smallest character after its first
		// underscore; without an underscore indexOf gives -1 and the first character is used.
		// Names a_3 and b_1 make the b_1 slot lead, and ties keep the lower slot. isHost is only
		// set to true here; resetState clears it.
		byte leaderTag = 127;
		for (byte slot = (byte)0; slot < (byte)4; slot++) {
			if (slotStates[slot] != 0 && (byte)playerNames[slot].charAt(playerNames[slot].indexOf("_") + 1) < leaderTag) {
				leaderTag = (byte)playerNames[slot].charAt(playerNames[slot].indexOf("_") + 1);
				leaderSlot = slot;
			}
		}
		if (leaderSlot == localSlot)
			isHost = true;
	}
	//ADDS PLAYER TO A FREE SLOT
	private void addPlayer() {
		// Scanning from slot 0, a slot already holding the id ends the search; the first free slot
		// met before that gets the id, state 1, an order value and a name.
		byte[] nameBuffer = new byte[1];
		for (int slotIdx = 0; slotIdx < 4; slotIdx++) {
			if (playerIds[slotIdx] == (short)(messageBuffer[queueHead][5] << 8 &
				0xFF00 | messageBuffer[queueHead][4] & 0xFF))
				break;
			if (slotStates[slotIdx] != 0)
				continue;
			playerIds[slotIdx] = (short)(messageBuffer[queueHead][5] << 8 & 0xFF00 |
						messageBuffer[queueHead][4] & 0xFF);
			slotStates[slotIdx] = (byte)1;
			playerNames[slotIdx] = "";
			slotOrder[slotIdx] = findFreeIndex();
			// The name is up to 16 bytes from byte 6 and ends at a zero; '-' becomes a space,
			// undoing copyString, which sends spaces as '-'.
			for (int charPos = 0; charPos < 16; charPos++) {
				if (messageBuffer[queueHead][6 + charPos] == 0)
					break;
				nameBuffer[0] = messageBuffer[queueHead][6 + charPos];
				if (nameBuffer[0] == 45)
					nameBuffer[0] = 32;
				playerNames[slotIdx] += new String(nameBuffer);
			}
			break;
		}
	}
	//REMOVE PLAYER FROM A SLOT IF NECESSARY
	private synchronized void removePlayer() {
		// The matching slot is emptied. With at least two slots still active the tables are
		// compacted; otherwise the network notice starts in mode 1 for 25 ticks, which ends in a
		// quit.
		for (int slotIdx = 0; slotIdx < 4; slotIdx++) {
			if (playerIds[slotIdx] == (messageBuffer[queueHead][5] << 8 &
							0xFF00 | messageBuffer[queueHead][4] & 0xFF)) {
				slotStates[slotIdx] = 0;
				if (countActive() >= 2) {
					// During a race that player's car leaves the car array: later cars shift down
					// one seat, myRaceIndex and raceOrder close the gap, and the first
					// positionOrder entry holding the last seat number is dropped.
					if (racerCount != 0) {
						for (int raceIdx = 0; raceIdx < Car.carCount; raceIdx++) {
							if (raceOrder[raceIdx] != playerIds[slotIdx])
								continue;
							for (int raceIdx2 = GameData.raceIndexToSeat[myRaceIndex][raceIdx];
									raceIdx2 < Car.carCount - 1; raceIdx2++) {
								RaceCanvas.cars[raceIdx2] = RaceCanvas.cars[raceIdx2 + 1];
								RaceCanvas.cars[raceIdx2].seat--;
							}
							if (myRaceIndex > raceIdx)
								myRaceIndex--;
							for (int orderIdx = raceIdx; orderIdx < Car.carCount - 1; orderIdx++)
								raceOrder[orderIdx] = raceOrder[orderIdx + 1];
							break;
						}
						for (int finishIdx = 0; finishIdx < Car.carCount; finishIdx++) {
							if (Car.positionOrder[finishIdx] < Car.carCount - 1)
								continue;
							for (int finishIdx2 = finishIdx; finishIdx2 < Car.carCount - 1; finishIdx2++)
								Car.positionOrder[finishIdx2] = Car.positionOrder[finishIdx2 + 1];
							break;
						}
						Car.carCount--;
						racerCount--;
						RaceCanvas.needsHudRefresh = true;
					}
					int shiftIdx;
					// Slots above the removed one shift down so active slots stay packed from 0;
					// localSlot follows its own entry, and the leader is chosen again.
					for (shiftIdx = slotIdx; shiftIdx < 3; shiftIdx++) {
						slotStates[shiftIdx] = slotStates[shiftIdx + 1];
						playerIds[shiftIdx] = playerIds[shiftIdx + 1];
						playerNames[shiftIdx] = playerNames[shiftIdx + 1];
						slotOrder[shiftIdx] = slotOrder[shiftIdx + 1];
					}
					if (localSlot > slotIdx)
						localSlot--;
					slotStates[3] = 0;
					updateLeader();
				} else {
					if (RaceCanvas.netOverlay == 0) {
						overlayTimer = 25;
						RaceCanvas.netOverlay = 1;
					}
				}
				break;
			}
			}
	}
	//INTERPRETS INCOMING SERVER EVENTS BASED ON EVENT TYPE
	private void handleEvent() {
		// Byte 8 is payload byte 0: 0 for control subtypes, 1 for a car record and 4 for a total
		// time. Records are applied only while racing in canvas state 4, and times only on the
		// host.
		switch (messageBuffer[queueHead][8]) {
		case 0:
			handleMessage();
			break;
		case 1:
			RaceCanvas.logicRunning = false;
			if (slotStates[localSlot] == 5 && RaceCanvas.state == 4)
				applyRecord();
			break;
		case 4:
			if (isHost)
				applyRaceUpdate();
			break;
		default:
			break;
		}
	}

	//EXTRACTS LIVE RACE TIME UPDATE FROM A NETWORK MESSAGE & APPLIES THIS DATA TO THE RACE
	// UPDATES TOTAL RACE TIMES FOR APPLICABLE ROWS
	private synchronized void applyRaceUpdate() {
		// The time arrives big-endian in bytes 9 to 12, with the sender's race index in byte 13,
		// which picks the seat through this client's row of raceIndexToSeat.
		if (slotStates[localSlot] != 5 || RaceCanvas.state != 4)
			return;
		byte senderIndex = messageBuffer[queueHead][13];
		byte seat = GameData.raceIndexToSeat[myRaceIndex][senderIndex];
		RaceCanvas.cars[seat].totalTime = messageBuffer[queueHead][9] << 24 & ~0xFFFFFF |
					messageBuffer[queueHead][10] << 16 & 0xFF0000 |
					messageBuffer[queueHead][11] << 8 & 0xFF00 |
					messageBuffer[queueHead][12] & 0xFF;
	}
	//UNPACKS & DECODES CARS POSITION, VELOCITY & TIME FROM PACKET
	// SAVES TRAIL SNAPSHOT 
	// COMPUTES TIME GAP TO THE SENDER
	// FRAME TIMING CORRECTIONS BASED ON THE LEADER'S GAP
	private synchronized void applyRecord() {
		// Stores the record in the sender's current snapshot row; x and y arrive as their top 16
		// bits, so their low 16 bits are zero here.
		byte senderIndex = messageBuffer[queueHead][21];
		byte seat = GameData.raceIndexToSeat[myRaceIndex][senderIndex];
		RaceCanvas.cars[seat].snapshots[RaceCanvas.cars[seat].snapIndex][0] = messageBuffer[queueHead][11] << 24 & ~0xFFFFFF | 
					messageBuffer[queueHead][12] << 16 & 0xFF0000;
		RaceCanvas.cars[seat].snapshots[RaceCanvas.cars[seat].snapIndex][1] = messageBuffer[queueHead][13] << 24 & ~0xFFFFFF | 
					messageBuffer[queueHead][14] << 16 & 0xFF0000;
		RaceCanvas.cars[seat].snapshots[RaceCanvas.cars[seat].snapIndex][2] = messageBuffer[queueHead][10];
		RaceCanvas.cars[seat].snapshots[RaceCanvas.cars[seat].snapIndex][3] = messageBuffer[queueHead][9];
		RaceCanvas.cars[seat].snapshots[RaceCanvas.cars[seat].snapIndex][4] = 
				(short)((messageBuffer[queueHead][15] << 8 & 0xFF00 | 
				messageBuffer[queueHead][16] & 0xFF));
		RaceCanvas.cars[seat].remoteFrameTime = 
				(short)((messageBuffer[queueHead][22] << 8 & 0xFF00 | 
				messageBuffer[queueHead][23] & 0xFF));
		// Converts the latency to remote frames: 120 plus 80 ms at a 100 ms remote frame time
		// gives 2 frames.
		int latencyTicks = (latencies[localSlot] + latencies[senderIndex]) / RaceCanvas.cars[seat].remoteFrameTime;
		RaceCanvas.cars[seat].snapshots[RaceCanvas.cars[seat].snapIndex][5] = 
				(messageBuffer[queueHead][17] << 24 & ~0xFFFFFF |
				messageBuffer[queueHead][18] << 16 & 0xFF0000 |
				messageBuffer[queueHead][19] << 8 & 0xFF00 |
				messageBuffer[queueHead][20] & 0xFF);
		RaceCanvas.auxCounter = RaceCanvas.cars[seat].snapshots[RaceCanvas.cars[seat].snapIndex][5];
		// trailLength is the sender's tick count plus that delay minus the local ticks; remote
		// 500, 2 frames and local 505 give -3, so a negative value means the sender is behind.
		RaceCanvas.cars[seat].trailLength = 
				(short)(RaceCanvas.cars[seat].snapshots[RaceCanvas.cars[seat].snapIndex][5] + latencyTicks - RaceCanvas.stateTicks);
		RaceCanvas.cars[seat].snapshots[RaceCanvas.cars[seat].snapIndex][6] = messageBuffer[queueHead][24];
		RaceCanvas.cars[seat].snapshots[RaceCanvas.cars[seat].snapIndex][7] = messageBuffer[queueHead][25];
		// Clients other than the host pace themselves only on the leader's records.
		if (!isHost && raceOrder[senderIndex] == playerIds[leaderSlot])
			followHostPace(seat); 
		RaceCanvas.cars[seat].rewindGhost();

		// INCREMENTS SNAPSHOT INDEX AND WRAPS IT
		RaceCanvas.cars[seat].snapIndex++;
		// Five snapshot rows are used in rotation.
		if (RaceCanvas.cars[seat].snapIndex == 5) RaceCanvas.cars[seat].snapIndex = 0;
	}
	//MOVES THE FRAME TIME TOWARDS THE HOST'S PACE
	private synchronized void followHostPace(byte seat) {
		// Halves the host's trail, rounding down through the shift: -7 gives -4, so stepSizes[3]
		// is added to the frame time, while a trail of 1 gives 0 and changes nothing. Gaps are
		// capped at 10 steps, and the frame time stays between 50 and 150 ms.
		short gap = (short)(RaceCanvas.cars[seat].trailLength >> 1);
		if (gap < 0) {
			short gapBehind = (short)-gap;
			if (gapBehind > 10) gapBehind = 10 ;
			RaceCanvas.frameTimeMs += GameData.stepSizes[gapBehind - 1];
			if (RaceCanvas.frameTimeMs > 150L)
				RaceCanvas.frameTimeMs = 150L; 
		} else if (gap > 0) {
			if (gap > 10) 
				gap = 10;
			RaceCanvas.frameTimeMs -= GameData.stepSizes[gap - 1];
			if (RaceCanvas.frameTimeMs < 50L) 
				RaceCanvas.frameTimeMs = 50L; 
		}
	}
	//ADJUSTS THE BALANCE OF THE FRAME TIME BASED ON HOW FAR THE OTHER CARS ARE BEHIND OR AHEAD
	private synchronized void adjustBalance() {
		// Host pacing over the remote cars in seats 1 and up. When none is behind, a frame time
		// above 100 ms drops by 5 toward 100; otherwise the deepest trail, capped at 10, picks the
		// step added, up to 150 ms. Trails of -12 and 3 add stepSizes[9].
		byte leadersAhead = 0; 
		short deepestBehind = (short)0;
		for (int carIdx = 1; carIdx < Car.carCount; carIdx++) {
			//MEASURE DISTANCE BEHIND OR AHEAD
			if (RaceCanvas.cars[carIdx].trailLength < 0) {
				//TRACK THE LARGEST GAP BEHIND
				if (RaceCanvas.cars[carIdx].trailLength < deepestBehind)
					deepestBehind = RaceCanvas.cars[carIdx].trailLength;
			} else if (RaceCanvas.cars[carIdx].trailLength >= 0) 
				//COUNT CARS NOT BEHIND
				leadersAhead++;
		}
		if (leadersAhead == Car.carCount - 1 && RaceCanvas.frameTimeMs > 100L) {
			RaceCanvas.frameTimeMs -= 5L;
			if (RaceCanvas.frameTimeMs < 100L) RaceCanvas.frameTimeMs = 100L;
		} else if (deepestBehind < 0) {
			short gapBehind = (short)-deepestBehind;
			if (gapBehind > 10) gapBehind = 10;
			RaceCanvas.frameTimeMs += GameData.stepSizes[gapBehind - 1];
			if (RaceCanvas.frameTimeMs > 150L) RaceCanvas.frameTimeMs = 150L;
		}
	}
	//UPDATES PLAYER LIST ENTRIES BASED ON SERVER INFORMATION
	private void handlePlayerList() {
		byte[] nameBuffer = new byte[1];
		for (int listIdx = 0; listIdx < 4; listIdx++) {
			// Four entries of 18 bytes start at byte 6, each a little-endian id followed by a
			// 16-byte name. An id of 0 is still written into playerIds but leaves that slot's
			// state alone.
			playerIds[listIdx] = (short)(messageBuffer[queueHead][7 + listIdx * 18] << 8 &
							0xFF00 | messageBuffer[queueHead][6 + listIdx * 18] & 0xFF);
			if (playerIds[listIdx] == 0) {
				continue;
			}
			// Only free slots or slots in state 6 are refilled, with their own index as order
			// value; other slots keep their names.
			if (slotStates[listIdx] == 0 || slotStates[listIdx] == 6) {
				slotStates[listIdx] = (byte)1;
				slotOrder[listIdx] = (byte)listIdx;
				playerNames[listIdx] = "";
				for (int charPos = 0; charPos < 16; charPos++) {
					if (messageBuffer[queueHead][8 + listIdx * 18 + charPos] == 0)
						break;
					nameBuffer[0] = messageBuffer[queueHead][8 + listIdx * 18 + charPos];
					if (nameBuffer[0] == 45)
						nameBuffer[0] = 32;
					playerNames[listIdx] = playerNames[listIdx] + new String(nameBuffer);
				}
			}
		}
	}
	//INTERPRETS STATUS MESSAGE FROM SERVER
	private void handleStatus() {
		// A zero in byte 6 sends the handshake to retry state 3; any other value starts the mode 2
		// notice for 30 ticks, unless a mode 2 countdown is already running.
		RaceCanvas.logicRunning = false;
		if (messageBuffer[queueHead][6] == 0) {
			//IF DISCONNECTED
			retryCount = 0;
			connState = 3;
			statusText = RaceCanvas.instance.getText((byte) 61, (byte) 0);
		} else if (overlayTimer == 0 || RaceCanvas.netOverlay != 2) {
			overlayTimer = 30;
			RaceCanvas.netOverlay = 2;
		}
	}
	//INTERPRETS ERROR MESSAGE FROM SERVER
	private void handleServerError() {
		// Byte 7 selects the message texts; every error closes the server link and moves to retry
		// state 3.
		byte errorType = messageBuffer[queueHead][7];
		if (errorType == 12) {
			statusText = RaceCanvas.instance.getText((byte)98, (byte)0);
			noticeText = RaceCanvas.instance.getText((byte)20, (byte)0);
		} else if (errorType == 4) {
			statusText = RaceCanvas.instance.getText((byte)106, (byte)0);
		} else if (errorType == 9) {
			statusText = RaceCanvas.instance.getText((byte)107, (byte)0);
			noticeText = RaceCanvas.instance.getText((byte)108, (byte)0);
		} else if (errorType == 10) {
			statusText = RaceCanvas.instance.getText((byte)109, (byte)0);
		} else {
			statusText = RaceCanvas.instance.getText((byte)61, (byte)0);
		}
		retryCount = 0;
		connState = (byte)0x03;
		try {
			outputStream.close();
			inputStream.close();
			socket.close();
		} catch(Exception connectionExc) {}
		RaceCanvas.logicRunning = false;
	}
	//EXTRACTS ROUTING ADDRESS AND SESSION INFORMATION FROM PACKET
	private void handleAddress() {
		// The port is little-endian in bytes 26 and 27, so 0x90 and 0x1F give 144 + 31 × 256 =
		// 8080. Bytes 22 to 25 form the dotted IPv4 address.
		int portNumber = (short)(messageBuffer[queueHead][26] & 0xFF) + 
							(short)(messageBuffer[queueHead][27] & 0xFF) * 256;
		relayUrl = "socket://" + (short) (messageBuffer[queueHead][22] & 0xFF) + "." +
							(short)(messageBuffer[queueHead][23] & 0xFF) + "." +
							(short)(messageBuffer[queueHead][24] & 0xFF) + "." +
							(short)(messageBuffer[queueHead][25] & 0xFF) + ":" + 
							portNumber;
		// The session bytes come from 28 to 49 and the key from 34 to 49, so the key equals the
		// last 16 session bytes. connState 2 lets the next connect call close the server link.
		for (int idx = 0; idx < 22; idx++)
			sessionData[idx] = messageBuffer[queueHead][28 + idx];
		for (int idx = 0; idx < 16; idx++)
			secretKey[idx] = messageBuffer[queueHead][34 + idx];
		connState = 2;
		RaceCanvas.logicRunning = false;
	}
	//INTERPRETS TIMING MESSAGE FROM SERVER
	// GHOST BALANCE & FRAME RATE TIME
	// MEASURES PING AND DETERMINES DELAY
	private void handleTiming() {
		// A quit queued by tickOverlayTimer is sent on the next ping reply; the rest of the reply
		// is still handled after it.
		if (resetPending == 1) {
		      RaceCanvas.logicRunning = false;
		      sendQuitAndReset();
		      resetPending = (byte)0;
		    }
		    // The reply's sequence is little-endian in bytes 4 and 5, as sendPing wrote it.
		    short pingSeq = 
		      (short)(messageBuffer[queueHead][4] & 0xFF | (short)(messageBuffer[queueHead][5] << 8 & 0xFF00));
		    // Before the race, with this slot and the leader slot both in state 7, a matching
		    // reply fills the next empty round: sent at 1000 and received at 1240 gives 120 ms.
		    if (slotStates[localSlot] == 7 && pingSeq == pingSequence && slotStates[leaderSlot] == 7) {
		      RaceCanvas.logicRunning = false;
		      if (!RaceCanvas.paused)
		        for (int idx = 0; idx < 10; idx++) {
		          if (pingSamples[idx * 3 + 1] == 0L) {
		            long timeNow = System.currentTimeMillis();
		            pingSamples[idx * 3 + 1] = timeNow;
		            pingSamples[idx * 3 + 2] = (timeNow - pingSamples[idx * 3 + 0]) / 2L;
		            break;
		          } 
		        }  
		    } else if (pingSeq == pingSequence) {
		      // While racing, each matching ping reply drives one network step: a full record once
		      // loopCount passes 6, then host pacing and results, or a client's time and its
		      // finish notice.
		      RaceCanvas.logicRunning = false;
		      if (slotStates[localSlot] != 5 || RaceCanvas.state == 9)
		        return; 
		      if (RaceCanvas.loopCount > 6) {
		        sendFullState();
		        RaceCanvas.loopCount = (byte)0;
		      } 
		      if (isHost) {
		        RaceCanvas.cars[0].flagged = false;
		        adjustBalance();
		        // Results go out once the local car has finished and Car.raceTimer is below 17.
		        if (Car.raceTimer < 17 && RaceCanvas.cars[0].finished == 1)
		          sendResults(); 
		      } else {
		        if (RaceCanvas.cars[0].flagged) {
		          RaceCanvas.cars[0].flagged = false;
		          sendTime();
		        } 
		        if (Car.raceTimer < 17 && RaceCanvas.cars[0].finished == 1 && finishSent == 0) {
		          sendStatus((byte)4);
		          finishSent = 1;
		        } 
		      } 
		    } 
	}
	//SENDS DATA PAYLOAD THROUGH SEND BUFFER
	private synchronized boolean sendPayload(byte type, byte[] data) {
		// Wraps the data in a relay packet: 65, type 26, the payload type, 0, a big-endian length,
		// then the data; an 18-byte record becomes 24 bytes.
		sendBuffer = new byte[data.length + 6];
		sendBuffer[0] = (byte)65;
		sendBuffer[1] = (byte)26;
		sendBuffer[2] = type;
		sendBuffer[3] = (byte)0;
		sendBuffer[5] = (byte) (data.length & 0xFF);
		sendBuffer[4] = (byte)(data.length >> 8 & 0xFF);
		copyInto(data, (short)6, (short) data.length);
		return sendPacket(sendBuffer);
	}
	//SENDS BUFFER TO RELAY ROUTER
	private synchronized boolean sendPacket(byte[] packet) {
		try {
			// In offline mode nothing is written and the send counts as a success.
			if (RaceCanvas.offline ) return true; 
			// Writes the shared sendBuffer, so the packet must have been built there just before.
			relayOutput.write(sendBuffer);
			relayOutput.flush();
			return true;
		} catch (Exception exception) {
			return false;
		}
	}
	
	//COPIES DATA FROM SOURCE INTO SEND BUFFER AT A GIVEN OFFSET
	private synchronized void copyInto( byte[] data, short offset, short length) {
		// The caller must keep offset plus length within sendBuffer.
		for (int i = 0; i < length; i++)	
			sendBuffer[offset + i] = data[i];
	}
	//CONVERTS STRING INTO BYTES AND WRITES THEM INTO SEND BUFFER
	private synchronized void copyString(String text, short offset, short length) {
		// Fills a fixed-width field with the text bytes, spaces turned into '-', then zeros; "Red
		// Car" in a 12-byte field becomes "Red-Car" followed by five zeros. Longer text is cut to
		// the field width.
		byte[] input = text.getBytes();
		for (int i = 0; i < length; i++) {
			if (i < text.length()) {
				sendBuffer[offset + i] = input[i];
				if (sendBuffer[offset + i] == 32)
					sendBuffer[offset + i] = (byte)0x2D;
				continue;
			}
			sendBuffer[offset + i] = 0;
		}
	}
	/**
	 * Marks the order values held by active slots and returns the lowest unused one, or 4 when all
	 * four are taken.
	 */
	private byte findFreeIndex() {
	    for (int idx = 0; idx < 4; idx++)
	      freeMarks[idx] = (byte)1; 
	    for (int idx = 0; idx < 4; idx++) {
	      if (slotStates[idx] == 0)
	        continue; 
	      freeMarks[slotOrder[idx]] = (byte)0;
	    } 
	    byte idx = (byte)0;
	    while (idx < 4) {
	      if (freeMarks[idx] == 1)
	        break; 
	      idx++;
	    } 
	    return idx;
	 }
	/**
	 * The hello starts with 1, the hello type and the sequence number, then a fixed 16-byte
	 * identifier at 4, the userid property in 32 bytes at 20 and the local name in 12 bytes at 52.
	 * Types 0 and 4 add the game name at 64, and type 0 also ends with a zero byte, making 81
	 * bytes.
	 */
	private byte[] buildHello(byte helloType) {
	    if (helloType == (byte)0) {
	      sendBuffer = new byte[81];
	      copyString(gameName, (short)64, (short)16);
	      sendBuffer[80] = (byte)0;
	    } else if (helloType == (byte)4) {
	      sendBuffer = new byte[80];
	      copyString(gameName, (short)64, (short)16);
	    } else {
	      sendBuffer = new byte[64];
	    } 
	    sendBuffer[0] = (byte)1;
	    sendBuffer[1] = helloType;
	    sendBuffer[2] = (byte)(sendSeq & 0xFF);
	    sendBuffer[3] = (byte)(sendSeq >> 8 & 0xFF);
	    sendSeq++;
	    copyString("ALONSO_RACING_V300", (short)4, (short)16);
	    copyString(MainClass.instance.getAppProperty("userid"), (short)20, (short)32);
	    copyString(playerNames[localSlot], (short)52, (short)12);
	    return sendBuffer;
	 }
}
