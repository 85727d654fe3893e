package club.jalsavex.uilib.ui.media;

/** 媒体会话状态 */
public enum MediaState { LOADING,READY,PLAYING,PAUSED,SEEKING,BUFFERING,ENDED,FAILED,CLOSED }
