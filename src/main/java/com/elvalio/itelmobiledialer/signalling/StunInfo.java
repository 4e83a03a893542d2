/*
 * Holds the settings the dialer works from: feature switches, server addresses and ports,
 * extensions, packet framing and audio settings, and lists such as access numbers and languages.
 * Construction creates the lists and calls reset, which rebuilds the ByteArray buffers, nulls the
 * header, footer and RTP header, and sets defaults. The invalid checks treat a zero port, a zero
 * integer switch address or an empty buffer as unset.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Serializable;
import java.util.ArrayList;

public class StunInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    public boolean VOIP;
    public boolean SMS;
    public boolean TOPUP;
    public boolean IM;
    public boolean CALLTHROUGH;
    public boolean AUTO_PROVISION;
    public boolean CALLBACK;
    public boolean LOCATION;
    public boolean ADVERTISEMENT;
    public boolean VAS;
    public boolean FAX;
    public boolean VIDEO;
    public boolean IVR;
    public boolean RATE;
    public boolean SUPPORT;

    public ArrayList operatorWebsite;
    public ArrayList accessNumbers;
    public ArrayList country;
    public ArrayList languageId;
    public ArrayList language;
    public ArrayList advertisementTexts;

    public int mobileTopUpServerIP;
    public int mobileTopUpServerPort;

    public int smsServerIP, signupInt, switchIPInt, balanceServerIP;
    public int smsServerPort, rateServerPort, outboundServerPort, balanceServerPort;
    public int rateServerIP, outboundServerIP;
    public int jitterBufferLength, audioSetting;
    public boolean useTCPforRTP, useTCPforSignaling, allowIncomingCall, allowIMEISend;
    public boolean useXorEncoding;
    public int byteSaver, useOneByteSequence, useXorRTP;
    public int sendDummyBigFrame;
    public int enableSocialBypass, socialPacketSendingLimit, socialMediaSocketCount;
    public int orgVoiceGain, terVoiceGain;
    public int SWITCH_PORT;
    public ByteArray AUTOSIGNUP_IP, SWITCH_IP, IVR_EXTENSION,
            VOICE_MAIL_EXTENSION, SUPPORT_EXTENSION, operatorName;
    public int AUTOSIGNUP_PORT;
    public int DID_DTMF_DELAY;// DTMF delay
    public ByteArray HEADER, FOOTER, keys,
            RTP_HEADER;
    /**
     * Declared volatile so that a change made on one thread is seen by threads reading it without
     * a lock.
     */
    public volatile boolean randomOutgoingPacket;
    public int duplicateOutgoingPacket;
    public int OUTGOING_FRAME_PER_PACKET;
    // out going frame per rtp packet

    public ByteArray imeiNumber, autoUpdateUrl, dialerVersion, profilePictureBaseUrl, defaultAccessNumber,
            defaultLanguage;
    public int ADVERTISEMENT_DELAY;
    public boolean DID_HAS_HASH_AFTER_PASS;
    public boolean DID_HAS_HASH_AFTER_DIALED;
    public boolean DID_HAS_HASH_AFTER_PIN;
    public boolean DID_HAS_HASH_AFTER_LANGUAGE;
    public int DID_AUTHENTICATION_TYPE;

    public StunInfo() {

        // The lists must exist before reset runs, because reset clears them.
        operatorWebsite = new ArrayList();
        accessNumbers = new ArrayList();
        country = new ArrayList();
        languageId = new ArrayList();
        language = new ArrayList();
        advertisementTexts = new ArrayList();

        this.reset();
    }

    public int getFooterLength() {
        // Each length getter returns 0 for a null buffer, which is the state reset leaves HEADER,
        // FOOTER and RTP_HEADER in.
        return ((this.FOOTER) == null) ? 0 : this.FOOTER.length;
    }

    public int getHeaderLength() {
        return ((this.HEADER) == null) ? 0 : this.HEADER.length;
    }

    public int getRtpHeaderLength() {
        return ((this.RTP_HEADER) == null) ? 0 : this.RTP_HEADER.length;
    }

    public boolean invalidSwitchIpAndPort() {
        // Returns true right after reset, since reset sets SWITCH_PORT to 0.
        return (isSwitchIpInvalid() || isSwitchPortInvalid());
    }

    public boolean isAutoSignupIpInvalid() {
        return (AUTOSIGNUP_IP.length == 0);
    }

    public boolean isSwitchIpIntAndPortInvalid() {
        // Runs the same test as invalidSwitchIpAndPort but uses the integer address switchIPInt
        // instead of the SWITCH_IP buffer.
        return (isSwitchIpIntInvalid() || isSwitchPortInvalid());
    }

    public boolean isSwitchIpIntInvalid() {
        return (switchIPInt == 0);
    }

    public boolean isSwitchIpInvalid() {
        return (SWITCH_IP.length == 0);
    }

    public boolean isSwitchPortInvalid() {
        return (SWITCH_PORT == 0);
    }

    /**
     * Restores defaults in place. Fields it never assigns keep their current values, which on a
     * new object are Java's 0 or false. These include switchIPInt, the server IP integers,
     * signupInt, AUTOSIGNUP_PORT, RATE, SUPPORT and the DID_ settings.
     */
    public void reset() {
        AUTOSIGNUP_IP = new ByteArray(50);
        SWITCH_IP = new ByteArray(50);
        IVR_EXTENSION = new ByteArray(16);
        VOICE_MAIL_EXTENSION = new ByteArray(16);
        SUPPORT_EXTENSION = new ByteArray(16);
        operatorName = new ByteArray(50);
        HEADER = null;
        FOOTER = null;
        RTP_HEADER = null;

        imeiNumber = new ByteArray(20);
        autoUpdateUrl = new ByteArray(100);
        dialerVersion = new ByteArray(20);
        profilePictureBaseUrl = new ByteArray(100);
        defaultAccessNumber = new ByteArray(50);
        defaultLanguage = new ByteArray(20);

        // The length is set explicitly to 7 so that all seven bytes count as content.
        keys = new ByteArray(7);
        keys.arr[0] = 0;
        keys.arr[1] = 0;
        keys.arr[2] = 0;
        keys.arr[3] = 0;
        keys.arr[4] = 0;
        keys.arr[5] = 0;
        keys.arr[6] = 0;
        keys.length = 7;

        useTCPforRTP = false;
        useTCPforSignaling = false;
        jitterBufferLength = 5;
        randomOutgoingPacket = false;
        duplicateOutgoingPacket = 0;
        OUTGOING_FRAME_PER_PACKET = 4;
        SWITCH_PORT = 0;
        SWITCH_IP.reset();
        audioSetting = 0;
        allowIncomingCall = true;
        allowIMEISend = false;
        IVR_EXTENSION.reset();
        VOICE_MAIL_EXTENSION.reset();
        rateServerPort = 0;
        mobileTopUpServerPort = 0;
        outboundServerPort = 0;
        balanceServerPort = 0;
        smsServerPort = 0;
        useXorEncoding = false;
        byteSaver = 0;
        useOneByteSequence = 0;
        useXorRTP = 0;
        sendDummyBigFrame = 0;
        // VOIP is the only feature switch that reset turns on; RATE and SUPPORT are left as they
        // were.
        VOIP = true;
        SMS = false;
        TOPUP = false;
        IM = false;
        CALLTHROUGH = false;
        AUTO_PROVISION = false;
        CALLBACK = false;
        LOCATION = false;
        ADVERTISEMENT = false;
        VAS = false;
        FAX = false;
        VIDEO = false;
        IVR = false;
        // Clearing keeps the same list objects, so code holding a reference to a list sees it
        // emptied.
        this.operatorWebsite.clear();
        this.accessNumbers.clear();
        this.country.clear();
        this.languageId.clear();
        this.language.clear();
        this.advertisementTexts.clear();
        this.terVoiceGain = 2;
        this.orgVoiceGain = 2;
        this.enableSocialBypass = 0;
        this.socialPacketSendingLimit = 1;
        this.socialMediaSocketCount = 25;
    }

}
