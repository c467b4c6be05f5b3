/*
 * Runs a background identification handshake against one Connection. The constructor starts a
 * worker that loops while KeepTesting allows: it connects, sends an ID request, reads the command
 * reply after a fixed wait and, for a new valid device, requests constants and haptics. Results
 * land in idResponse, constants and hapticResponse, and HandShakeComplete turns true once the
 * worker has exited after a verdict. Android Bluetooth connections stop retrying after two
 * attempts and idle until SetReleaseIdle(true), while an AtomicBoolean spin flag keeps IsConnected
 * out of a running connect-and-handshake.
 */
package com.selledor.sgconnect;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectionTester {

    /**
     * Counts every Connect call the worker makes, failed or not, and is compared against
     * maxConnectAttempts.
     */
    int connectAttempts = 0;
    /**
     * Counts Connect calls that returned 1; once it reaches maxIDAttempts with a handshake
     * verdict, KeepTesting returns false.
     */
    int successfulConnections = 0;
    /**
     * A value below 1 removes the attempt limit, both in KeepTesting and in the check after each
     * attempt.
     */
    int maxConnectAttempts;
    int maxIDAttempts;

    /**
     * Used as a spin lock: each holder wins it with compareAndSet, busy-waiting without sleeping
     * until it does.
     */
    final AtomicBoolean semf_Connection = new AtomicBoolean(false);

    public Connection connection;
    volatile boolean processingDone =  false;
    volatile boolean handShake = false;
    volatile boolean idleDevice = false;
    volatile boolean testingActive; //Used to stop testing on for instance: stopping the device scanner, or forcing simulate devices.
    volatile boolean releaseIdleConnections = false;

    IDResponse idResponse;
    String constants = "";
    String hapticResponse = "";

    /**
     * Cleared by StopTesting after the join, so a second StopTesting call skips the wait.
     */
    private Thread testThread;

    //Period between connection attempts.
    public final int pingDelay = 5000;

    //Period between trying to connect to port once device is identified as idle.
    public final int idleDelay = 200;

    //Testing period in between receiving data.
    public final int identifyDelay = 200;


    public ConnectionTester(Connection connectionToTest, int maximumIDAttempts, int maximumConnectAttempts){
        ReportState(TestingState.TS_CREATED_NOTSTARTED);
        Debugger.Log("CT: Constructor", DebugLvl.ALL);
        connection = connectionToTest;
        maxIDAttempts = maximumIDAttempts;
        maxConnectAttempts = maximumConnectAttempts;
        //create thread and start.
        testThread = new Thread(new Runnable(){
            @Override
            public void run(){
                GoTest();
            }
        });

        // The fields are assigned before the thread starts, so GoTest sees them even though it may
        // run before the constructor returns, and a StopTesting right after construction holds.
        testingActive = true;
        testThread.start();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Debugger.Log("CT Destructor", DebugLvl.ALL);
        StopTesting();
    }

    /**
     * Blocks the caller until the worker exits; the worker's sleeps are not interrupted, so this
     * can take up to pingDelay plus the handshake waits.
     */
    public void StopTesting(){
        testingActive = false;
        try{
            if (testThread != null){
                testThread.join();
                testThread = null;
            }
        }catch (InterruptedException ie){
            Debugger.Log("CT: An error occurred while disposing!",DebugLvl.ERRORSONLY);
            Debugger.Log(ie.getMessage(), DebugLvl.ERRORSONLY);
        }

        Debugger.Log("CT: Disposed of ConnectionsTester and its resources", DebugLvl.THREADS);
    }

    void SetReleaseIdle(boolean value){
        releaseIdleConnections = value;
    }


    //Methods
    public boolean IsConnected(){
        // Spins on the calling thread for as long as the worker holds the flag, which covers a
        // whole connect and handshake, sleeps included.
        while(!semf_Connection.compareAndSet(false, true)){}
        boolean res =  (connection != null) && (connection.IsConnected());
        semf_Connection.set(false);
        return res;
    }

    public boolean HandShakeComplete(){
        // True only after the worker has exited with some handshake result. A "not a SelleDor
        // device" verdict also counts as complete.
        return handShake && processingDone;
    }

    public IDResponse GetID(){
        return idResponse;
    }

    public String GetConstants(){
        return constants;
    }

    public String GetHapticResponse() { return hapticResponse;}

    public String Address(){
       return connection.Address();
    }

    public boolean SameAddress(String address){
        return connection != null && connection.SameAddress(address);
    }

    public boolean KeepTesting(){
        // Example: with maxConnectAttempts 3 this returns false once connectAttempts is 3; with
        // maxIDAttempts 1 it returns false after one successful connect whose handshake reached a
        // verdict.
        return DeviceScanner.scannerLive &&  //Scanner must be on.
               testingActive &&              //Testing must... well continue
               (maxConnectAttempts < 1 || connectAttempts<maxConnectAttempts)&& //We have not reached connectAttempt limit.
               (successfulConnections<maxIDAttempts || !handShake || idleDevice); //We have not yet reached the limit, OR we are looking for idle devices.
    }

    /**
     * Does nothing while connection is null; otherwise it reports the stage together with the
     * connection's current connected state.
     */
    public void ReportState(TestingState currState){
        if (connection != null)
        {
            ConnectionsTracker.ReportTestStage(ConnectionsTracker.ReportSource.RS_TESTER, connection.Address(), connection.IsConnected(), currState.value);
        }
    }

    public int GoTest(){
        Debugger.Log("CT: Entered working thread to ping " + Address() + " " + maxIDAttempts + " time(s)" + ((maxConnectAttempts>0) ? (", or until we fail to connect " + maxConnectAttempts + " time(s).") : ""), DebugLvl.THREADS);
        try{
            if (connection != null) {

                boolean idlingAllowed = connection.ConnectionType() == ConnectionType.CT_Android_BT; //Only allow 'idling' on Bluetooth Devices.
                int idleAttempts = 0;
                // idleAttempts grows on every attempt, successful or not, and only a release
                // resets it. Example: attempt one runs at once and attempt two after pingDelay.
                // The next pass enters idling without sleeping or connecting, and each pass after
                // that sleeps idleDelay until released.
                int attemptsBeforeIdle = 2;
                boolean isIdling = false;

                ReportState(TestingState.TS_ENTERED_THREAD);
                while (KeepTesting()){

                    boolean delayConnection = true;
                    boolean makeConnection = true;

                    if (idlingAllowed) {
                        if (isIdling) {
                            delayConnection = false;

                            //Unlock if a request to release arrives.
                            // The request is consumed when acted on, so one SetReleaseIdle(true)
                            // releases the idle state only once.
                            if (releaseIdleConnections) {
                                Debugger.Log("CT: " + Address() + " retrying connections.", DebugLvl.ALLCONNECTIONS);
                                releaseIdleConnections = false;
                                idleAttempts = 0;
                                isIdling = false;
                            } else {
                                ReportState(TestingState.TS_IDLING);
                                Thread.sleep(idleDelay);
                                makeConnection = false;
                            }
                        } else if (idleAttempts >= attemptsBeforeIdle) {
                            isIdling = true;//ENTER IDLE STATE.
                            makeConnection = false;
                            delayConnection = false;
                            ReportState(TestingState.TS_IDLING);
                            Debugger.Log("CT: " + Address() + " Failed to connect too many times. Entering Idle State...", DebugLvl.ALLCONNECTIONS);
                        }
                    }

                    // The first attempt runs without waiting, and a pass that has just left idling
                    // also skips the wait, so a release retries at once.
                    if (connectAttempts > 0 && delayConnection) {
                        ReportState(TestingState.TS_AWAITING_NEXT_ATTEMPT);
                        Thread.sleep(pingDelay);
                    }

                    // Checked again because the scanner or StopTesting may have ended testing
                    // during the sleep.
                    if (KeepTesting() && makeConnection) {
                        // Cleared so that a verdict from an earlier attempt does not count for
                        // this one.
                        handShake = false;
                        idleDevice = false;
                        connectAttempts++;        //another connection attempt.
                        idleAttempts++;           //another failed attempt - used to enter idle state (android-devices only does that).
                        ReportState(TestingState.TS_ATTEMPTING_CONNECTION);

                        //LOCK.
                        // Held through the whole handshake, so IsConnected callers wait until it
                        // ends.
                        while(!semf_Connection.compareAndSet(false, true)){}
                        if (connection.Connect() == 1) //STEP 1: attempt to connect.
                        {
                            successfulConnections++;
                            ReportState(TestingState.TS_CONNECTED);

                            Thread.sleep(10);//slight delay

                            connection.SendToDevice(Connection.idRequest);       //STEP 2: send out ID req.
                            // The reply is read once after this fixed wait; the reader fills
                            // LastCmd on its own thread, so a reply that arrives later counts as
                            // no reply.
                            Thread.sleep(identifyDelay);

                            String response = connection.LastCmd(); //STEP 3: establish correct .connection object until hand shake is complete.
                            if (response.length() > 0) {            //STEP 4: Sends out the right constants for a given connection.
                                // Only the first character is checked, and the idle branch
                                // disconnects without setting handShake, so KeepTesting still
                                // allows further attempts.
                                if (response.charAt(0) == Connection.idleByte) {
                                    Debugger.Log("CT: " + Address() + " is a SGDevice, but it is still in setup mode. Try again later.", DebugLvl.ERRORSONLY);

                                    //Disconnect
                                    connection.Disconnect(ExitCode.E_DS_IDLE_DEVICE);

                                    idleDevice = true;
                                }
                                else {
                                    IDResponse initialResponse = IDResponse.Parse(response);
                                    if (initialResponse.IsValid()) {
                                        Debugger.Log("CT: " + Address() + " is a SGDevice: " + initialResponse.SN, DebugLvl.ERRORSONLY);
                                        // A device the scanner already knows keeps only its ID:
                                        // constants are cleared, testing stops and the connection
                                        // stays open.
                                        if (DeviceScanner.AlreadyDetected(initialResponse)) {
                                            idResponse = initialResponse;
                                            constants = "";
                                            handShake = true;
                                            testingActive = false;
                                            ReportState(TestingState.TS_EXISTING_SGDEVICE);
                                        }
                                        else {
                                            connection.SendToDevice(Connection.constRequest);
                                            Thread.sleep(identifyDelay);

                                            response = connection.LastCmd();
                                            // Constants count only if the reply is non-empty and
                                            // does not start with 'I'; otherwise handShake stays
                                            // false and the loop continues within its limits.
                                            if (response.length()> 0 && response.charAt(0) != 'I') {//GET CONSTANTS.
                                                idResponse = initialResponse;
                                                constants = response;
                                                connection.SendToDevice(Connection.hapticsRequest);
                                                Thread.sleep(identifyDelay);
                                                String hResp = connection.LastCmd();
                                                // A haptics reply that does not start with
                                                // hapticsByte is dropped and hapticResponse keeps
                                                // its previous value, but the handshake still
                                                // completes.
                                                if (hResp.length()> 0 && hResp.charAt(0) == Connection.hapticsByte){
                                                    hapticResponse = hResp;
                                                }
                                                handShake = true;
                                                testingActive = false;
                                                ReportState(TestingState.TS_NEW_SGDEVICE);
                                                ConnectionsTracker.ReportSGDevice(ConnectionsTracker.ReportSource.RS_TESTER, connection.Address(), initialResponse.deviceType);
                                            } else {
                                                Debugger.Log("CT: " + Address() + " Did not send over any constants. It might be broken. Try again", DebugLvl.ERRORSONLY);
                                                ReportState(TestingState.TS_CONST_ERROR);
                                            }
                                        }
                                    } else {
                                        Debugger.Log("CT: " + Address() + " responded to Identifcation in an unknown format. It is not a SelleDor Device.", DebugLvl.ERRORSONLY);
                                        // An unparseable reply is a final verdict: testing stops
                                        // and the connection is closed.
                                        handShake = true;
                                        testingActive = false;
                                        ReportState(TestingState.TS_NOTSGDEVICE);


                                        //Disconnect
                                        connection.Disconnect(ExitCode.E_DS_NOT_SGDEVICE);
                                    }
                                }
                            }
                            else {
                                Debugger.Log("CT: " + Address() + " failed to respond to Identification. It is not a SelleDor Device.", DebugLvl.ERRORSONLY);
                                // Unlike the unparseable case, testingActive stays set here, so
                                // whether another attempt follows depends on maxIDAttempts and the
                                // attempt limit.
                                handShake = true;
                                ReportState(TestingState.TS_NOTSGDEVICE);


                                //Disconnect
                                connection.Disconnect(ExitCode.E_DS_NOT_SGDEVICE);
                            }
                        }

                        //UNLOCK.
                        semf_Connection.set(false);

                        //Check whether we should stop trying.
                        if (maxConnectAttempts > 0 && connectAttempts >= maxConnectAttempts) {
                            // Only logs and reports; the loop itself ends through the attempt
                            // check in KeepTesting.
                            Debugger.Log("CT: " + Address() + " Attempted connection " + connectAttempts + "/" + maxConnectAttempts + " times. This port should no longer be tested.", DebugLvl.ALLCONNECTIONS);
                            ReportState(TestingState.TS_REACHED_ATTEMPT_LIMIT);
                        }
                    }
                }
            }

        } catch (Exception ex){
           // The worker may have left while holding the flag.
           semf_Connection.set(false);
           // Exceptions such as an interrupted sleep end the worker; the wrap-up after the catch
           // still runs.
           Debugger.Log("CT: Error in worker thread for " + Address() + ":", DebugLvl.ERRORSONLY);
           Debugger.Log(ex.getMessage(), DebugLvl.ERRORSONLY);
           ReportState(TestingState.TS_THREAD_ERROR);
        }
        //Wrap up scan.
        Debugger.Log("CT: Exited working thread which tested " + Address(), DebugLvl.THREADS);
        // HandShakeComplete reads this flag, so callers see a verdict only after the worker has
        // fully exited.
        processingDone = true;

        return 0;
    }
}
