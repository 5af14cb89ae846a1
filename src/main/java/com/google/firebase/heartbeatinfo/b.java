/*
 * Declares b, an empty interface with no members.
 */
package com.google.firebase.heartbeatinfo;

public interface b {}
