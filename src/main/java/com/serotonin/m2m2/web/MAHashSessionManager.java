/*
 * Jetty hash session manager whose two session factory methods both create MAHashedSession, an
 * inner HashedSession bound to this manager.
 */
package com.serotonin.m2m2.web;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.session.AbstractSession;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.HashedSession;

public class MAHashSessionManager extends HashSessionManager{
	
	
	@Override
	protected AbstractSession newSession(HttpServletRequest request)
	{
		return new MAHashedSession(request);
	}

	@Override
	protected AbstractSession newSession(long created, long accessed, String clusterId)
	{
		return new MAHashedSession(created,accessed,clusterId);
	}

	
	public class MAHashedSession extends HashedSession
	{

		public MAHashedSession (HttpServletRequest request)
		{
			// The enclosing manager is passed as MAHashSessionManager.this, which the non-static
			// inner class makes available.
			super(MAHashSessionManager.this,request);
		}

		public MAHashedSession (long created, long accessed, String clusterId)
		{
			super(MAHashSessionManager.this,created,accessed,clusterId);

		}
		
        /**
         * Delegates unchanged to HashedSession.access, so access behaves exactly as in the base
         * class.
         */
        @Override
		public boolean access(long time)
        {
        	return super.access(time);
        }		
	}

}
