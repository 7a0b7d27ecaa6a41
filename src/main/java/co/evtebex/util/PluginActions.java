/*
 * Shared string constants naming plugin commands and messages, kept as interface fields so they
 * are implicitly public, static and final.
 */
package co.evtebex.util;

public interface PluginActions {
    /**
     * Values are plain case-sensitive strings, e.g. SET_CONFIG is SetConfig. Several commands have
     * a related Message name, such as GET_AUDIO_SOURCES and AUDIO_SOURCES, but they are separate
     * constants and change independently.
     */
    interface Command {
        String GET_MICROPHONE_PERMISSION_STATUS = "GetMicrophonePermissionStatus";
        String SET_MICROPHONE_STATE = "SetMicrophoneState";
        String GET_LOCATION_PERMISSION_STATUS = "GetLocationPermissionStatus";
        String ASK_FOR_MICROPHONE_PERMISSION = "AskForMicrophonePermission";
        String ASK_FOR_LOCATION_PERMISSION = "AskForLocationPermission";
        String GET_AUDIO_SOURCES = "GetAudioSources";
        String SET_AUDIO_SOURCE = "SetAudioSource";
        String GET_SELECTED_AUDIO_SOURCE = "GetSelectedAudioSource";
        String GET_VIDEO_SOURCES = "GetVideoSources";
        String SEND_WEB_SOCKET = "SendWebSocket";
        String SET_CONFIG = "SetConfig";
        String SET_VIDEO_SENDING_POSITION = "SetVideoSendingPosition";
        String SET_VIDEO_RECEIVING_POSITION = "SetVideoReceivingPosition";
        String SET_USER_VIDEO_SENDER_STATUS = "SetUserVideoSenderStatus";
    }

    /**
     * A separate nested group, so a name can appear in related forms in both without clashing,
     * e.g. MICROPHONE_STATE here and SET_MICROPHONE_STATE in Command.
     */
    interface Message {
        String SELECTED_AUDIO_SOURCE = "SelectedAudioSource";
        String VIDEO_SOURCES = "VideoSources";
        String AUDIO_SOURCES = "AudioSources";
        String CONNECTION_STATE = "ConnectionState";
        String MICROPHONE_STATE = "MicrophoneState";
        String MICROPHONE_PERMISSION_STATUS = "MicrophonePermissionStatus";
        String LOCATION_PERMISSION_STATUS = "LocationPermissionStatus";
        String WEB_SOCKET = "WebSocket";
        String FULL_SCREEN_TOGGLE = "FullScreenToggle";
        String MICROPHONE_LEVEL = "MicrophoneLevel";
    }
}
