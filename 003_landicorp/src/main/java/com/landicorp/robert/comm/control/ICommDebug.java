package com.landicorp.robert.comm.control;

/**
 * Handle on the link library's debug log, as CommunicationManagerBase.getLogCtrl hands it out.
 */
public interface ICommDebug {
}
