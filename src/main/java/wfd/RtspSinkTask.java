/*
 * Runs one Wi-Fi Display sink control session over RTSP on the AsyncTask worker thread: it
 * connects to the source, then loops reading requests and answering OPTIONS, GET_PARAMETER and
 * SET_PARAMETER. The sink's own requests (OPTIONS, SETUP, PLAY, PAUSE, TEARDOWN) go out on the
 * same socket from inside those handlers, and each blocks reading its reply before the loop reads
 * the next request. Handlers move the RtspState forward through setState, which publishes changes
 * to the UI thread. onProgressUpdate hands those changes to WfdSink.listener only while this task
 * is still WfdSink.sinkTask. The socket is also read from another thread, by close().
 */
package wfd;

import android.os.AsyncTask;
import android.os.Build;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

import logging.Logger2;
import rtsp.RtspMessage;
import rtsp.RtspRequest;
import rtsp.RtspResponse;
import rtsp.SdpParser;

class RtspSinkTask extends AsyncTask<Void, Object, String> {

    private String sourceAddress;
    private int rtpPort;
    private int rtcpPort;
    private String remoteHost;
    private int remotePort;
    /**
     * Starts at DOWN; the loop stops as soon as a handler sets it back to DOWN.
     */
    private WfdSink.RtspState state = WfdSink.RtspState.RTSPSTATE_DOWN;
    private volatile Socket socket;
    /**
     * CSeq counter for the requests this sink sends, starting at 0; the CSeq values of incoming
     * requests are echoed through the cseq parameters instead.
     */
    private int cseq = 0;
    private String sessionId;
    private String presentationUrl;
    private int serverPortStart;
    private int serverPortEnd;

    public RtspSinkTask(String sourceAddress, int rtpPort, String remoteHost, int remotePort) {
        this.sourceAddress = sourceAddress;
        this.rtpPort = rtpPort;
        // The RTCP port is the next port: RTP 15500 gives 15501, sent in SETUP as
        // client_port=15500-15501.
        this.rtcpPort = rtpPort + 1;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
    }

    /**
     * insertHeader at index 0 puts each later header in front, so CSeq ends up first. A negative
     * cseq, meaning the request had no CSeq header, leaves CSeq out.
     */
    private void addCommonHeaders(RtspMessage message, int cseq) {
        if (message instanceof RtspRequest) {
            message.insertHeader(0, "User-Agent", "stagefright/1.1 (Linux;Android " + Build.VERSION.RELEASE + ")");
        } else {
            Date date = new Date();
            message.insertHeader(0, "Server", "stagefright/1.1 (Linux;Android " + Build.VERSION.RELEASE + ")");
            message.insertHeader(0, "Date", date.toString());
        }
        if (cseq >= 0) {
            message.insertHeader(0, "CSeq", Integer.toString(cseq));
        }
    }

    /**
     * Only the first token varies, chosen from WfdSink.width and WfdSink.frameRate: 1920 gives 40
     * or 38, 1024 gives 19 or 11, and any other width, including the default 1280, gives 30 or 28,
     * with the first of each pair at 60 fps. The remaining tokens are fixed. The values are read
     * at reply time, so a change after start shows up in later replies.
     */
    private String buildVideoFormats() {
        String formats;
        if (WfdSink.width == 1920) {
            if (WfdSink.frameRate == 60)
                formats = "40";
            else
                formats = "38";
        } else if (WfdSink.width == 1024) {
            if (WfdSink.frameRate == 60)
                formats = "19";
            else
                formats = "11";
        } else {
            if (WfdSink.frameRate == 60)
                formats = "30";
            else
                formats = "28";
        }
        formats = formats + " 01";
        formats = formats + " 01";
        formats = formats + " 08";
        formats = formats + " 0001deff";
        formats = formats + " 07ffffff";
        formats = formats + " 00000fff";
        formats = formats + " 00";
        formats = formats + " 0000";
        formats = formats + " 0000";
        formats = formats + " 11";
        formats = formats + " 0780";
        formats = formats + " 0438";
        return formats;
    }

    /**
     * Answers in the order the source asked, one entry per recognised key matched
     * case-insensitively. Null and unknown keys are skipped, and a repeated key is answered twice.
     * Two entries are always appended at the end, whether asked for or not.
     */
    private void handleGetParameter(RtspRequest request, int cseq) throws IOException {
        String content = request.getContent();
        SdpParser sdp = new SdpParser();
        SdpParser response = new SdpParser();
        sdp.parse(content);
        for (int i = 0; i < sdp.size(); i++) {
            String key = sdp.entryAt(i).getKey();
            if (key == null) {
                continue;
            }
            if (key.equalsIgnoreCase("wfd_audio_codecs")) {
                response.add("wfd_audio_codecs", "LPCM 00000002 00, AAC 00000001 00");
            } else if (key.equalsIgnoreCase("wfd_video_formats")) {
                String value = buildVideoFormats();
                response.add("wfd_video_formats", value);
            } else if (key.equalsIgnoreCase("wfd_3d_formats")) {
                response.add("wfd_3d_formats", "none");
            } else if (key.equalsIgnoreCase("wfd_content_protection")) {
                response.add("wfd_content_protection", "none");
            } else if (key.equalsIgnoreCase("wfd_display_edid")) {
                response.add("wfd_display_edid", "0002 00FFFFFFFFFFFF004C2D920B0100000002180103807944780AEE91A3544C99260F5054BDEF80714F81C0810081809500A9C0B300010108E80030F2705A80B0588A00501D7400001E023A801871382D40582C4500501D7400001E000000FD00184B0F873C000A202020202020000000FC004169725365727665720A20202001E7020342F15761101F041305142021225D5E5F606566626364071603122309070783010000E2000F76030C001000B83C21D0880102030401403F9F50608090E30F01E0011D80D0721C1620102C2580501D7400009E662156AA51001E30468F3300501D7400001E0000000000000000000000000000000000000000000000000082");
            } else if (key.equalsIgnoreCase("wfd_coupled_sink")) {
                response.add("wfd_coupled_sink", "none");
            } else if (key.equalsIgnoreCase("wfd_client_rtp_ports")) {
                // The second port is sent as 0; only the RTP port is offered here.
                String value = String.format("RTP/AVP/UDP;unicast %d 0 mode=play", rtpPort);
                response.add("wfd_client_rtp_ports", value);
            } else if (key.equalsIgnoreCase("wfd_I2C")) {
                response.add("wfd_I2C", "none");
            } else if (key.equalsIgnoreCase("wfd_uibc_capability")) {
                response.add("wfd_uibc_capability", "none");
            } else if (key.equalsIgnoreCase("wfd_idr_request_capability")) {
                response.add("wfd_idr_request_capability", "1");
            }
        }
        response.add("wfd_standby_resume_capability", "none");
        response.add("wfd_connector_type", "05");
        RtspResponse resp = new RtspResponse();
        resp.setContentType("text/parameters");
        resp.setContent(response.toString(), true);
        sendResponse(resp, cseq);
        // Only the first GET_PARAMETER after the OPTIONS exchange moves M2 to M3; later ones leave
        // the state alone.
        if (state == WfdSink.RtspState.RTSPSTATE_M2) {
            setState(WfdSink.RtspState.RTSPSTATE_M3);
        }
    }

    /**
     * The reply goes out before the sink's own OPTIONS. M1 and M2 are both published, because each
     * differs from the state before it. sendOptions blocks until the source's reply arrives.
     */
    private void handleOptions(RtspRequest request, int cseq) throws IOException {
        RtspResponse response = new RtspResponse();
        response.addHeader("Public", "org.wfa.wfd1.0, GET_PARAMETER, SET_PARAMETER");
        sendResponse(response, cseq);
        setState(WfdSink.RtspState.RTSPSTATE_M1);
        // Send OPTIONS
        sendOptions();
        setState(WfdSink.RtspState.RTSPSTATE_M2);
    }

    private void handleSetParameter(RtspRequest request, int cseq) throws IOException {
        String content = request.getContent();
        SdpParser sdp = new SdpParser();
        sdp.parse(content);
        if (sdp.has("wfd_presentation_url")) {
            String value = sdp.get("wfd_presentation_url");
            String[] parts = value.split(" ");
            if (parts.length == 2 && parts[0].length() > 0)
                presentationUrl = parts[0];
            else
                presentationUrl = "rtsp://localhost/wfd1.0/streamid=0";
        }
        if (sdp.has("wfd_trigger_method")) {
            String method = sdp.get("wfd_trigger_method");
            // The 200 reply is sent before the trigger is acted on.
            sendErrorResponse(200, cseq);
            // These two checks chain, so one call reaches M5 from either M3 or M4.
            if (state == WfdSink.RtspState.RTSPSTATE_M3) {
                setState(WfdSink.RtspState.RTSPSTATE_M4);
            }
            if (state == WfdSink.RtspState.RTSPSTATE_M4) {
                setState(WfdSink.RtspState.RTSPSTATE_M5);
            }
            // SETUP is followed at once by PLAY. TEARDOWN ends at DOWN, which stops the read loop
            // on its next pass. A method not listed here changes nothing beyond the steps above.
            if (method.equalsIgnoreCase("SETUP")) {
                sendSetup();
                setState(WfdSink.RtspState.RTSPSTATE_M6);
                sendPlay();
                setState(WfdSink.RtspState.RTSPSTATE_M7);
            } else if (method.equalsIgnoreCase("PLAY")) {
                sendPlay();
                setState(WfdSink.RtspState.RTSPSTATE_M7);
            } else if (method.equalsIgnoreCase("PAUSE")) {
                sendPause();
                setState(WfdSink.RtspState.RTSPSTATE_M9);
            } else if (method.equalsIgnoreCase("TEARDOWN")) {
                sendTeardown();
                setState(WfdSink.RtspState.RTSPSTATE_M8);
                setState(WfdSink.RtspState.RTSPSTATE_DOWN);
            }
        } else {
            sendErrorResponse(200, cseq);
            if (state == WfdSink.RtspState.RTSPSTATE_M3) {
                setState(WfdSink.RtspState.RTSPSTATE_M4);
            }
        }
    }

    /**
     * Returns null when readFrom reports no request; runSession treats that as the end of the
     * session.
     */
    private RtspRequest readRequest() throws IOException {
        RtspRequest request = new RtspRequest();
        return request.readFrom(socket.getInputStream()) ? request : null;
    }

    private RtspResponse readResponse() throws IOException {
        RtspResponse response = new RtspResponse();
        return response.readFrom(socket.getInputStream()) ? response : null;
    }

    private void runSession() {
        try {
            Logger2.info("WFDRTSPSink", "connecting " + remoteHost + ":" + remotePort + " ... ");
            socket = new Socket();
            // Uses a 10000 ms connect timeout. On failure no state is published, because state is
            // still DOWN.
            socket.connect(new InetSocketAddress(remoteHost, remotePort), 10000);
            setState(WfdSink.RtspState.RTSPSTATE_M0);
        } catch (IOException e) {
            Logger2.error("WFDRTSPSink", "", e);
            return;
        }
        Logger2.info("WFDRTSPSink", "listening packets ... ");
        // Runs until the task is cancelled, the socket is closed, the state is DOWN or no request
        // arrives; cancellation alone does not unblock a pending read.
        while (!isCancelled() && socket != null) {
            if (state == WfdSink.RtspState.RTSPSTATE_DOWN) {
                break;
            }
            try {
                RtspRequest request = readRequest();
                if (request == null) {
                    break;
                }
                String value = request.getHeader("CSeq");
                int cseq = -1;
                if (value != null) {
                    // A non-numeric CSeq throws here and ends the session through the catch below.
                    cseq = Integer.parseInt(value);
                }
                if (request.isOptions()) {
                    handleOptions(request, cseq);
                } else if (request.isSetParameter()) {
                    handleSetParameter(request, cseq);
                } else if (request.isGetParameter()) {
                    handleGetParameter(request, cseq);
                } else {
                    // Any other method gets a 405 with no body.
                    sendErrorResponse(405, cseq);
                }
            } catch (Throwable e) {
                // Any failure while handling a request, including an I/O error from a closed
                // socket, ends the loop instead of retrying.
                Logger2.error("WFDRTSPSink", "", e);
                break;
            }
        }
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Throwable e) {
            Logger2.error("WFDRTSPSink", "", e);
        }
        Logger2.info("WFDRTSPSink", "connection ended.");
        // Published only if a handler has not already set DOWN.
        setState(WfdSink.RtspState.RTSPSTATE_DOWN);
    }

    private void sendOptions() throws IOException {
        RtspRequest request = new RtspRequest();
        request.setMethod("OPTIONS");
        request.setUri("*");
        request.addHeader("Require", "org.wfa.wfd1.0");
        // Sends with the current counter value, then increments it. The reply is read and
        // discarded, so the next readRequest starts at the next request.
        sendRequest(request, cseq++);
        readResponse();
    }

    private void sendPause() throws IOException {
        RtspRequest request = new RtspRequest();
        request.setMethod("PAUSE");
        request.setUri(presentationUrl);
        if (sessionId != null && sessionId.length() > 0) {
            request.addHeader("Session", sessionId);
        }
        sendRequest(request, cseq++);
        readResponse();
    }

    private void sendPlay() throws IOException {
        RtspRequest request = new RtspRequest();
        request.setMethod("PLAY");
        request.setUri(presentationUrl);
        if (sessionId != null && sessionId.length() > 0) {
            request.addHeader("Session", sessionId);
        }
        sendRequest(request, cseq++);
        readResponse();
    }

    private void writeRequest(RtspRequest request) throws IOException {
        OutputStream stream = socket.getOutputStream();
        stream.write(request.toString().getBytes());
        stream.flush();
    }

    private void writeResponse(RtspResponse response) throws IOException {
        OutputStream stream = socket.getOutputStream();
        stream.write(response.toString().getBytes());
        stream.flush();
    }

    /**
     * Example: a Session header of "abc;timeout=30" yields sessionId "abc". A Transport segment
     * server_port=19000-19001 yields 19000 and 19001, and a lone 19000 also yields 19000 and
     * 19001. Only the first server_port segment is used, and a non-numeric port throws
     * NumberFormatException out to runSession.
     */
    private void sendSetup() throws IOException {
        RtspRequest request = new RtspRequest();
        String value = "RTP/AVP/UDP;unicast;client_port=" + rtpPort + "-" + rtcpPort;
        request.setMethod("SETUP");
        request.setUri(presentationUrl);
        request.addHeader("Transport", value);
        sendRequest(request, cseq++);
        RtspResponse response = readResponse();
        // A closed stream here ends the session through runSession's catch.
        if (response == null) {
            throw new EOFException("connection closed");
        }
        if (response.hasHeader("Session")) {
            value = response.getHeader("Session");
            String[] parts = value.split(";");
            if (parts.length > 0) {
                this.sessionId = parts[0].trim();
            }
        }
        if (response.hasHeader("Transport")) {
            value = response.getHeader("Transport");
            String[] parts = value.split(";");
            for (String p : parts) {
                if (p.startsWith("server_port=")) {
                    String range = p.substring(12);
                    parts = range.split("-");
                    if (parts.length == 1) {
                        serverPortStart = Integer.valueOf(parts[0]);
                        serverPortEnd = serverPortStart + 1;
                    } else if (parts.length > 1) {
                        serverPortStart = Integer.valueOf(parts[0]);
                        serverPortEnd = Integer.valueOf(parts[1]);
                    }
                    return;
                }
            }
        }
    }

    private void sendRequest(RtspRequest request, int cseq) throws IOException {
        addCommonHeaders(request, cseq);
        writeRequest(request);
    }

    /**
     * A bodiless reply carrying only a status and the common headers, used for 200 as well as 405.
     */
    private void sendErrorResponse(int statusCode, int cseq) throws IOException {
        RtspResponse response = new RtspResponse();
        response.setStatusCode(statusCode);
        addCommonHeaders(response, cseq);
        writeResponse(response);
    }

    private void sendResponse(RtspResponse response, int cseq) throws IOException {
        addCommonHeaders(response, cseq);
        writeResponse(response);
    }

    private void sendTeardown() throws IOException {
        RtspRequest request = new RtspRequest();
        request.setMethod("TEARDOWN");
        request.setUri(presentationUrl);
        if (sessionId != null && sessionId.length() > 0) {
            request.addHeader("Session", sessionId);
        }
        sendRequest(request, cseq++);
        readResponse();
    }

    /**
     * Closes the connection from another thread, so a read blocked in runSession ends.
     */
    void close() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Logger2.error("WFDRTSPSink", "", e);
            }
        }
    }

    /**
     * publishProgress queues the state for onProgressUpdate on the UI thread; a repeated state is
     * not published.
     */
    private void setState(WfdSink.RtspState state) {
        if (this.state != state) {
            this.state = state;
            publishProgress(state);
        }
    }

    /**
     * The result is always null.
     */
    @Override
    protected String doInBackground(Void... params) {
        runSession();
        return null;
    }

    /**
     * Runs on the UI thread. Updates from a task that WfdSink has replaced or stopped are dropped,
     * and the listener is read once so it cannot change between the check and the calls.
     */
    @Override
    protected void onProgressUpdate(Object... values) {
        WfdSink.WfdListener listener = WfdSink.listener;
        if (WfdSink.sinkTask != this || listener == null) {
            return;
        }
        for (Object value : values) {
            if (value instanceof WfdSink.RtspState) {
                listener.onStateChanged((WfdSink.RtspState) value);
            }
        }
    }
}
