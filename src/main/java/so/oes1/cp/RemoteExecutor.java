/*
 * Keeps one TLS connection to a server for a provider and runs requests over it. Each call blocks
 * until the server's OK arrives and then until its response arrives. Callers queue messages in
 * messagesToSend, and a sender thread writes them. A receiver thread reads OKs, responses and
 * server callbacks. A reconnector thread logs in again after a lost connection and sends
 * keep-alive touches. The threads and callers meet through SENDER_LOCK, OK_LOCK, RESPONSE_LOCK and
 * RECONNECT_LOCK and the reconnecting, closing and closed flags.
 */
package so.oes1.cp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import so.oes1.utils.VersionEncoder;
import so.oes1.utils.xml.OES1CallbackRequest;
import so.oes1.utils.xml.OES1CallbackResponse;
import so.oes1.utils.xml.OES1Request;
import so.oes1.utils.xml.OES1Response;

public class RemoteExecutor implements CPConstants{
	
	/**
	 * Limit for the OK wait and the response wait together. start is reset only after a reconnect.
	 */
	private final static int MAX_TIMEOUT_MILLS = 5 * 60 * 1000; // 5 min
	/**
	 * Only the length of each wait. The timeout is checked before each wait, so with no notify it
	 * fires at the first check past 300 000 ms: checks at 0, 60, …, 300 s (not yet over), then 360
	 * s.
	 */
	private final static int MAX_REQUEST_RESEND_MILLS = 1 * 60 * 1000; // 1 min

	/*
	 * Object Members 
	 */

	private volatile SSLSocket sock;
	private volatile boolean sockPreferences = false;
	private volatile DataOutputStream output;
	private volatile DataInputStream input;

	private volatile String userName;
	private volatile String password;
	private volatile InetAddress server;
	private volatile int port;
	/**
	 * Set by the sender or receiver when a read or write fails, and cleared by a successful login.
	 */
	private volatile boolean reconnecting = false;
	private volatile boolean closed = false;
	/**
	 * closing stops new executes and releases waitReconnect. closed ends the three thread loops.
	 */
	private volatile boolean closing = false;

	/**
	 * Time of the last successful write. It starts at 0. The reconnector sends a touch once it is
	 * more than 8000 ms old.
	 */
	private volatile long lastSentMessageDate = 0;
	
	/**
	 * Queue that the sender drains from index 0. OKs, touches and resent requests go to the front.
	 * New requests and callback responses go to the end. Adds followed by a notify happen under
	 * SENDER_LOCK.
	 */
	private List messagesToSend = Collections.synchronizedList(new LinkedList());
	/**
	 * Requests sent but not yet confirmed, guarded by their own monitor. After each login they are
	 * queued again, and they stay here until their OK arrives.
	 */
	private LinkedList responsesNotConfirmed = new LinkedList();

	/**
	 * Serials whose OK arrived or was faked. Each execute removes its own serial, so an OK is
	 * consumed once.
	 */
	private Set confirmedMessages = Collections.synchronizedSet(new HashSet());
	/**
	 * Responses keyed by serial, touched only under RESPONSE_LOCK. The execute waiting for an
	 * entry removes it.
	 */
	private Map messageResponses = new HashMap();
	
	/**
	 * Monitor for the OK wait in executeInternal. The receiver and fakeMessageResponse notify it
	 * after adding to confirmedMessages.
	 */
	private final Object OK_LOCK = new Object();
	
	private void setCallbackExecutor(Executor callbackExecutor) {
		this.callbackExecutor = callbackExecutor;
	}

	/*
	 * Constructor
	 */

	public RemoteExecutor(String userName, String password, InetAddress server,
			int port, Executor callbackExecutor) throws IOException {
		this.userName = userName;
		this.password = password;
		this.server = server;
		this.port = port;
		this.setCallbackExecutor(callbackExecutor);
		// Login runs before the threads start, so a failed first connection throws from the
		// constructor and no thread is started.
		this.login();
		this.senderThread.start();
		this.receiverThread.start();
		this.reconnectorThread.start();
	}
	
	/*
	 * Default socket factory
	 */
    private static SocketFactory socketFactory = SSLSocketFactory.getDefault();

    /**
     * Used for every later connection, reconnects included. login casts each socket to SSLSocket,
     * so the factory must create SSL sockets.
     */
    public static void initSocketFactory(SocketFactory factory) {
        socketFactory = factory;
    }

	/**
	 * Synchronized on this, like close and closeNow, so a close waits for a running login and the
	 * reverse.
	 */
	private synchronized void login() throws IOException {
	    
		this.sock = (SSLSocket)socketFactory.createSocket(this.server, this.port);
		this.sockPreferences = false;
		// The server's certificate must name the host connected to, as for HTTPS.
		SSLParameters sslParameters = this.sock.getSSLParameters();
		sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
		this.sock.setSSLParameters(sslParameters);
		
        this.sock.setNeedClientAuth(true);
		
		this.output = new DataOutputStream(new BufferedOutputStream(sock
				.getOutputStream()));
		this.input = new DataInputStream(new BufferedInputStream(sock
				.getInputStream()));
		System.out.println("\n[" + new Date() + "] Connecting provider "
				+ userName + " to server " + server);
		// write magic number
		synchronized (output) {
			// Handshake: a fixed int, then the user name encoded with version 0 and
			// getInternalVersionID, then the password, all flushed together.
			output.writeInt(1364022356);
			String userNameEncoded = VersionEncoder.encodeUserNameAndVersion(userName,0,getInternalVersionID());
			output.writeUTF(userNameEncoded);
			output.writeUTF(password);
		}
		output.flush();
		// wait for magic number
		int i = input.readInt();
		// The reply must be one fixed int, then a status byte where only 0x01 means accepted. Both
		// exceptions are IOExceptions, so the reconnector retries after either.
		if (i != 1364022357) {
			throw new ProtocolException("Unrecognized reply " + i);
		}
		if (input.readByte() != 0x01) {
			throw new TPLoginException("Cannot login");
		}
		System.out.println("\n[" + new Date() + "] User " + userName
				+ " connected to " + server);
		// login OK
		reconnecting = false;
		
		synchronized (SENDER_LOCK) {
			// The touch goes in at index 0 first. sendAllUnconfirmedResponses then inserts from
			// index 0, so with unconfirmed A and B the queue becomes A, B, touch, then anything
			// queued earlier.
			messagesToSend.add(0, CommunicationMessage.TOUCH_SERVER_MESSAGE);
			SENDER_LOCK.notify();
		}
		sendAllUnconfirmedResponses();
	}

	/*
	 * Public Methods
	 */

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Sets closing so new execute calls return null, then waits 3 s. It then sets closed, writes
	 * the same two zero longs as ShutdowningMessage, and waits another 3 s before closing the
	 * socket. The streams are dropped afterwards. Does nothing once closed.
	 */
	public synchronized void close() {
		if (closed) {
			return;
		}
		try {
			if (CommunicationMessage.DEBUG) {
				System.out.println("CLOSED!!!");
				Thread.dumpStack();
			}
			closing = true;
			notifyLocks();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
			}
			closed = true;
			synchronized (output) {
				output.writeLong(0);
				output.writeLong(0);
			}
			output.flush();
			notifyLocks();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
			}
			sock.close();
		} catch (IOException e) {
			e.printStackTrace();
			// On a broken connection the marker cannot be written: still wake the waiting threads
			// and close the socket.
			notifyLocks();
			try {
				sock.close();
			} catch (IOException e1) {
			}
		}
		this.sock = null;
		this.input = null;
		this.output = null;
	}
	
	/**
	 * Like close without the 3 s pauses or the two zero longs: it sets the flags, wakes the
	 * threads and closes the socket at once. The receiver calls it when a read yields null.
	 */
	public synchronized void closeNow() {
		if (closed) {
			return;
		}
		try {
			closing = true;
			notifyLocks();
			closed = true;
			notifyLocks();
			sock.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.sock = null;
		this.input = null;
		this.output = null;
	}

	/**
	 * Only the sender waits on SENDER_LOCK, so notify is enough. Several execute calls may wait on
	 * the other monitors, hence notifyAll.
	 */
	private void notifyLocks() {
		synchronized(SENDER_LOCK) {
			SENDER_LOCK.notify();
		}
		synchronized(RESPONSE_LOCK) {
			RESPONSE_LOCK.notifyAll();
		}
		synchronized(OK_LOCK) {
			OK_LOCK.notifyAll();
		}
		notifyReconnectLock();
	}

	private void notifyReconnectLock() {
		synchronized (RECONNECT_LOCK) {
			RECONNECT_LOCK.notifyAll();
		}
	}

	/**
	 * Only sets the flag. The reconnector sees it within its 5 s poll and does the socket closing
	 * and login.
	 */
	private void prepareReconnect() {
		if(CommunicationMessage.DEBUG) System.err.println("Connection is lost: "+
				new Date());
		this.reconnecting = true;
	}
	
	private boolean isReconnecting() {
		return this.reconnecting;
	}

	/**
	 * One new thread per call runs the whole exchange. The observer gets handleOK after
	 * confirmation and then handleResponse with the result, which is null when closing.
	 */
	public void executeAndObserve(final MessageRequest request,
			final ResponseObserver observer) {
		Runnable run = new Runnable() {
			public void run() {
				MessageResponse resp = executeInternal(request, observer);
				observer.handleResponse(resp);
			}};
		new Thread(run).start();
	}

	public MessageResponse execute(MessageRequest request) {
		return executeInternal(request, null);
	}
	
	/**
	 * Waits twice in turn: for the serial in confirmedMessages under OK_LOCK, then for the
	 * response under RESPONSE_LOCK. On timeout or close it does not throw. fakeMessageResponse
	 * publishes an error OK and response, and the next loop pass picks them up.
	 */
	private MessageResponse executeInternal(MessageRequest request,
			ResponseObserver observer) {
		try {
			if(CommunicationMessage.DEBUG) System.out.println("\n[" + new Date()
					+ "] Start of execute: " + request.getSerial());
			// Checked only on entry. A call already waiting ends through the closed check in the
			// loops.
			if (closing) {
				return null;
			}
			// Key in confirmedMessages and messageResponses. fakeMessageResponse casts it to Long.
			Object id = request.getSerial();
			synchronized (SENDER_LOCK) {
				messagesToSend.add(request);
				SENDER_LOCK.notify();
			}
			long start = System.currentTimeMillis();
			// Kept here so each login resends it until its OK. The OK handler or
			// fakeMessageResponse takes it out.
			synchronized(responsesNotConfirmed) {
				responsesNotConfirmed.add(request);	
			}
			synchronized (OK_LOCK) {
				// wait until the server has confirmed the request
				while(!confirmedMessages.remove(id)) {
					if (System.currentTimeMillis() - start > MAX_TIMEOUT_MILLS) {
						fakeMessageResponse("Cannot get OK from the server",
								request);
					}
					try {
						OK_LOCK.wait(MAX_REQUEST_RESEND_MILLS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// A reconnect resends the request, so the timeout clock restarts.
					if (isReconnecting()) {
						waitReconnect();
						start = System.currentTimeMillis();
					}
					if (isClosed()) {
						fakeMessageResponse(
								"The provider application was closed", request);
					}
				}
			}
			if(CommunicationMessage.DEBUG) System.out.println("\n["
					+ new Date() + "] OK of execute: " + request.getSerial());
			// Observer errors are only printed, so a failing handleOK does not stop the wait for
			// the response.
			if (observer != null) {
				try {
					observer.handleOK();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			MessageResponse response = null;
			synchronized (RESPONSE_LOCK) {
				while (true) {
					response = (MessageResponse) messageResponses.remove(id);
					if (response != null) {
						break;
					}
					if (System.currentTimeMillis() - start > MAX_TIMEOUT_MILLS) {
						fakeMessageResponse(
								"Cannot get response from the server", request);
					}
					try {
						RESPONSE_LOCK.wait(MAX_REQUEST_RESEND_MILLS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (isReconnecting()) {
						waitReconnect();
						start = System.currentTimeMillis();
					}
					if (isClosed()) {
						fakeMessageResponse(
								"The provider application was closed", request);
					}
				}
			}
			// Usually already taken out when the OK arrived, in which case this remove finds
			// nothing.
			synchronized (responsesNotConfirmed) {
				responsesNotConfirmed.remove(request);
			}

			return response;
		} finally {
			if(CommunicationMessage.DEBUG) System.out.println("\n[" + new Date()
					+ "] End of execute: " + request.getSerial());
		}
	}

	/*
	 * Sending requests
	 */
	private final Object SENDER_LOCK = new Object();

	private Thread senderThread = new Thread() {
		// Sends queued messages in order and sleeps on SENDER_LOCK when the queue is empty. Any
		// failure sets reconnecting and jumps to mainLoop, which parks in waitReconnect until a
		// login clears it.
		public void run() {
			mainLoop: while (!isClosed()) { // loop until closed
				if (!isReconnecting()) {
					CommunicationMessage message = null;
					while (!messagesToSend.isEmpty()) {
						message = (CommunicationMessage) messagesToSend
								.remove(0);
						try {
							if(CommunicationMessage.DEBUG) System.out.println("[" + new Date()
									+ "] Sending the following message "
									+ message.getClass() + " "
									+ message.getSerial());
							// Reads the output field on each send, so after login replaces it,
							// messages go to the new socket.
							message.sendMessage(output);
							lastSentMessageDate = System.currentTimeMillis();
						} catch (IOException e) {
							if (CommunicationMessage.DEBUG)
								e.printStackTrace();
							synchronized (SENDER_LOCK) {
								// Put back at the end, so it follows anything login queues at
								// index 0.
								messagesToSend.add(message);
							}
							prepareReconnect();
							continue mainLoop;
						} catch (CPBlockUtils.IncorrectBlockSizeException e) {
							e.printStackTrace();
							// A request that cannot be encoded gets an error response so its
							// execute returns. The message is not queued again.
							if (message instanceof MessageRequest) {
								fakeMessageResponse(e.getMessage(),
										(MessageRequest) message);
							}
							prepareReconnect();
							continue mainLoop;
						} catch (RuntimeException e) {
							e.printStackTrace();
							prepareReconnect();
							continue mainLoop;
						}
					}
					// Producers add under this lock before notifying. Testing emptiness under it
					// means a notify cannot fall between the test and the wait.
					synchronized (SENDER_LOCK) {
						try {
							if (messagesToSend.isEmpty()) {
								SENDER_LOCK.wait();
							}
						} catch (InterruptedException e) {
						}
					}
					continue;
				}
				waitReconnect();
			}
		}
	};
	
	/**
	 * Builds a code "1001" error response with the request's serial and signature. It drops the
	 * request from the unconfirmed list and publishes an OK, unless its execute already waits for
	 * the response, and the response, so a waiting execute finishes. Failures are only printed.
	 */
	private void fakeMessageResponse(String ex, MessageRequest message) {
		try {
			long serial = (Long)message.getSerial();
			OES1Request mReq = OES1Request.parseXml(message.getCommand());
			OES1Response response = new OES1Response(mReq.getId(), new LinkedHashMap(), false,
	                new OES1Response.MessageData("1001", "","CPBlockUtils: " + ex), null);
			MessageResponse msg = new MessageResponse(serial, response.createXML(), message.getEntireSignature());
			synchronized (responsesNotConfirmed) {
				for (Iterator it = responsesNotConfirmed.iterator(); it.hasNext();) {
					CommunicationMessage commMsg = (CommunicationMessage) it.next();
					long commSer = (Long) commMsg.getSerial();
					if (commSer == serial) {
						it.remove();
					}
				}
			}
			// An execute waiting for its response has had its OK and holds RESPONSE_LOCK. Taking
			// OK_LOCK there would deadlock with an execute that holds it while waiting for its OK.
			if (!Thread.holdsLock(RESPONSE_LOCK)) {
				synchronized (OK_LOCK) {
					confirmedMessages.add(msg.getSerial());
					OK_LOCK.notifyAll();
				}
			}
			synchronized (RESPONSE_LOCK) {
				messageResponses.put(msg.getSerial(), msg);
				RESPONSE_LOCK.notifyAll();
			}			
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Builds a code "1001" error callback response with the request's serial and signature. It
	 * returns null if parsing or building fails.
	 */
	private CallbackMessageResponse fakeCallbackResponse(String ex, CallbackMessageRequest message) {
		try {
			long serial = (Long)message.getSerial();
			OES1CallbackRequest mReq = OES1CallbackRequest.parseXml(message.getCommand());
			OES1CallbackResponse response = new OES1CallbackResponse(mReq.getId(), false,
	                new OES1CallbackResponse.MessageData("1001", "","Message: " + ex));
			
			return new CallbackMessageResponse(serial, response.createXML(), message.getEntireSignature());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null; 
	}
	

	/**
	 * Puts unconfirmed requests at the front in their original order and skips those already
	 * queued. They stay in the list, so a connection lost again before their OK resends them again.
	 */
	private void sendAllUnconfirmedResponses() {
		synchronized (responsesNotConfirmed) {
			int index = 0;
			for (Iterator it = responsesNotConfirmed.iterator(); it.hasNext();) {
				CommunicationMessage msg = (CommunicationMessage) it.next();
				synchronized (SENDER_LOCK) {
					if (!messagesToSend.contains(msg)) {
						messagesToSend.add(index, msg);
					}
					SENDER_LOCK.notify();
					// index advances for skipped messages too, so insert positions follow the list
					// order, not the count inserted.
					index++;
				}
			}
		}
	}
	
	/**
	 * Sets keep-alive, no send delay and a 47 000 ms read timeout after each message read. A
	 * server silent for longer makes the next read throw SocketTimeoutException, an IOException,
	 * which the receiver treats as a lost connection.
	 */
	private void initAfterMsgReceived() throws IOException {
		if(!this.sockPreferences) {
			sock.setKeepAlive(true);
			sock.setTcpNoDelay(true);
			sock.setSoTimeout(47000);
			this.sockPreferences = false;
		}
	}
	/*
	 * Receiving requests
	 */

	private Thread receiverThread = new Thread() {
		// Reads one message at a time and dispatches it by kind. A null message closes the
		// executor at once and ends the thread. Read failures set reconnecting and wait for the
		// next login.
		public void run() {
			while (!isClosed()) { // loop until closed
				if (!isReconnecting()) {
					try {
						CommunicationMessage msg = CommunicationMessage
								.providerReceive(input);
						initAfterMsgReceived();
						
						// The server is going down. Reading goes on, so the lost connection that
						// follows starts a reconnect.
						if (msg == CommunicationMessage.SHUTDOWNING_MESSAGE) {
							if (CommunicationMessage.DEBUG) {
								System.out.println("TRYING TO CLOSE!!!");
								Thread.dumpStack();
							}
							continue;
						}
						// notifyAll wakes every OK waiter, and each checks for its own serial. All
						// unconfirmed entries with this serial are removed.
						if (msg instanceof OKMessage) {
							synchronized (OK_LOCK) {
								confirmedMessages.add(msg.getSerial());
								OK_LOCK.notifyAll();
							}
							synchronized (responsesNotConfirmed) {
								for (Iterator it = responsesNotConfirmed
										.iterator(); it.hasNext();) {
									CommunicationMessage commMsg = (CommunicationMessage) it
											.next();
									long commSer = (Long) commMsg
											.getSerial();
									long confirmedSerial = (Long) msg
											.getSerial();
									if (commSer == confirmedSerial) {
										it.remove();
									}
								}
							}
							continue;
						}
						if (msg instanceof MessageResponse) {
							// Each response is acknowledged with an OK at the queue's front before
							// it goes to the waiting execute.
							synchronized (SENDER_LOCK) {
								messagesToSend
										.add(0, OKMessage.forMessage(msg));
								SENDER_LOCK.notify();
							}
							MessageResponse response = (MessageResponse) msg;
							synchronized (RESPONSE_LOCK) {
								messageResponses.put(response.getSerial(),
										response);
								RESPONSE_LOCK.notifyAll();
							}
							continue;
						}
						if (msg instanceof TouchServerMessage) {
							// IGNORE
							continue;
						}
						
						// Anything else is a server callback. It runs on its own thread so a slow
						// callback does not hold up reading.
						if (msg != null) {
							
							Runnable run = new Runnable() {
								public void run() {
									CommunicationMessage callbackResponse =null;
									// The OK is queued before the callback runs. The callback's
									// result goes to the end of the queue.
									synchronized (SENDER_LOCK) {
										messagesToSend
												.add(0, OKMessage.forMessage(msg));
										SENDER_LOCK.notify();
									}
									try {
										callbackResponse = callbackExecutor
												.execute(msg);
									} catch (Throwable t) {
										t.printStackTrace();
										if (msg instanceof CallbackMessageRequest) {
										    callbackResponse = fakeCallbackResponse(t.getMessage(), (CallbackMessageRequest)msg);
										}
									}
									// A thrown error or a null result from a callback request
									// becomes an error response, unless building that also fails.
									if (callbackResponse == null) {
										if (msg instanceof CallbackMessageRequest) {
											callbackResponse = fakeCallbackResponse("The provider returned null instead of response", (CallbackMessageRequest)msg);
										}
									}
									if (callbackResponse != null) {
										synchronized (SENDER_LOCK) {
											messagesToSend
													.add(callbackResponse);
											SENDER_LOCK.notify();
										}
									}
								}
							};
							new Thread(run).start();
							continue;
						}
						closeNow();
						return;
					} catch (IOException e) {
						prepareReconnect();
						continue;
					} catch (CPBlockUtils.IncorrectBlockSizeException e) {
						e.printStackTrace();
						prepareReconnect(); // give one more chance
						continue;
					} catch (RuntimeException e) {
						e.printStackTrace();
						prepareReconnect(); // give one more chance
						continue;
					}
				}
				waitReconnect();
			}
		}
	};

	/**
	 * Waking every 500 ms as well means a missed notify cannot block forever. Once closing is set it
	 * returns after one wait, as no login follows, and a waiting execute may hold a lock that close
	 * needs.
	 */
	private void waitReconnect() {
		synchronized(RECONNECT_LOCK) {
			// Called by the sender, the receiver and executes that hold OK_LOCK or RESPONSE_LOCK.
			// The reconnector's notifyAll after login wakes them.
			while (isReconnecting()) {
				try {
					RECONNECT_LOCK.wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (closing) {
					return;
				}
			}
		}
	}

	private final Object RESPONSE_LOCK = new Object();

	private final Object RECONNECT_LOCK = new Object();

	/**
	 * Runs server callbacks. It is set in the constructor and read by each callback thread.
	 */
	private volatile Executor callbackExecutor;

	/*
	 * Reconnecting
	 */
	private Thread reconnectorThread = new Thread() {
		// Every 5 s, if reconnecting, it waits 3 s, closes the old socket, waits 1 s and logs in.
		// Otherwise it sends a touch after more than 8000 ms without a write. A failed login
		// leaves reconnecting set, so the next try comes about 9 s later.
		public void run() {
			while (!isClosed()) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// A connection lost through close or closeNow is not logged in again.
				if (reconnecting && !isClosed()) {
					if (CommunicationMessage.DEBUG)
						System.out.println("TRYING TO RECONNECT - 1 "
								+ new Date());
					try {
						Thread.sleep(3000);
						// Closing also ends a read still blocked in the receiver, which then
						// throws.
						if(!sock.isClosed()) {
							sock.close();
						}
						Thread.sleep(1000);
					} catch (Exception e) {
						if (CommunicationMessage.DEBUG) {
							e.printStackTrace();
						}
					}
					try {
						if (CommunicationMessage.DEBUG)
							System.out.println("TRYING TO RECONNECT - 2 "
									+ new Date());
						login();
						synchronized(RECONNECT_LOCK) {
							RECONNECT_LOCK.notifyAll();
						}
						continue;
					} catch (IOException e2) {
						if (CommunicationMessage.DEBUG)
							System.err.println("CANNOT RECONNECT "
									+ new Date() + " " + e2.getMessage());
						continue;
					}
				}
				if (System.currentTimeMillis() - lastSentMessageDate > 8000) {
					synchronized (SENDER_LOCK) {
						// Added only to an empty queue, since any queued message already makes
						// traffic. The notify wakes the sender either way.
						if(messagesToSend.isEmpty()) {
							messagesToSend.add(CommunicationMessage.TOUCH_SERVER_MESSAGE);
						}
						SENDER_LOCK.notify();
					}
				}
			}
		}
	};

	/**
	 * Sent inside the encoded user name at login.
	 */
	public static int getInternalVersionID() {
		return 1;
	}
}
