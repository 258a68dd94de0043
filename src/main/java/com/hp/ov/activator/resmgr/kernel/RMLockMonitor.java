package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.exception.RMDiscardException;
import com.hp.ov.activator.resmgr.exception.RMSuspendedException;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

/**
 * Worker thread that retries undoing queued resource locks, one bean per wake-up. While beans are
 * queued and the manager is not suspended, it waits timeout ms between attempts. With a timeout of
 * 0, wait(0) waits until notified.
 */
public class RMLockMonitor extends Thread {
	private ResMgr         resMgr;
	private List<ResourceLockBean>        lockMonitor; 
	private int            timeout = 0;	
	private Logger 				log;    
	
	
	String threadName="";

	
	public RMLockMonitor(final ResMgr resMgr, final Logger log, final String name ,final int timeOutMS) {
		this.resMgr = resMgr;
		this.lockMonitor = new LinkedList<ResourceLockBean>();
		this.timeout = timeOutMS;
		this.threadName = name;
		this.log = log;
                log.enqueueAll(3,0,"RMLockMonitor.RMLockMonitor",1,null, MessageFormat.format(MsgHandler.getString("157", "Starting RMLockMonitor Thread with timeout configured to be : {0}"),timeOutMS));
	}
	
	public void insert(final ResourceLockBean resourceLockBean) {
		synchronized (lockMonitor) {
			lockMonitor.add(resourceLockBean);
		}
		
		// The list lock is released before taking this monitor, so no thread ever holds both. The
		// notify wakes run() from the untimed wait it uses when the queue was empty.
		synchronized(this){
			notify();
		}
	}
	
	public void delete(final ResourceLockBean resourceLockBean) {
		synchronized(lockMonitor) {
			lockMonitor.remove(resourceLockBean);
		}
	}	
	
	public void clear() {
		synchronized (lockMonitor) {
			lockMonitor.clear();			
		}
	}
	
	public void run(){
		while(true) {
			try {
				synchronized (this) {
					// Suspended or empty means an untimed wait, so only insert() or notifyThread()
					// can wake the thread. insert() notifies too, so a bean can be handled before
					// the full timeout passes.
					if (resMgr.isSuspended() || isEmpty()) {
						this.wait();
					} else {
						this.wait(timeout);
					}
				}
			} catch (InterruptedException e) {
				//Nothing to do here
			}
			// Checked again after waking, because a notify, an interrupt or a spurious wake-up can
			// arrive while suspended or after delete() or clear() emptied the list.
			if (isEmpty() || resMgr.isSuspended()) {
				//Go to sleep again
			} else {
				ResourceLockBean next = removeNextLock();
				if (next != null) {
					lockNotification(next);
				}
			}
		}
	}
	
	private boolean isEmpty() {
		return lockMonitor.isEmpty();
	}
	
	/**
	 * Returns null when delete() or clear() emptied the list between isEmpty() and this call.
	 */
	private ResourceLockBean removeNextLock() {
		synchronized (lockMonitor) {
			return lockMonitor.isEmpty() ? null : lockMonitor.remove(0);  //Removes the first element, null when none is left.
		}
	}
	
	public void notifyThread() {
		synchronized(this){
			notify();
		}
	}
	
	/**
	 * Every outcome except success and RMDiscardException puts the bean back at the tail, behind
	 * the other queued beans. A bean that keeps failing is retried indefinitely.
	 */
	private void lockNotification(ResourceLockBean resourceBean) {
		Connection con = null;
		
		log.enqueue(4, 0, "RMLockMonitor.lockNotification()", -1, null, "Processing Lock Notification for Lock Args "+resourceBean.getLockArgs()+" for Job ID "+resourceBean.getJobId());
		try{
			// Undo the locking using a system connection.
			con = DBUtils.getSystemDBConnection(false);
			boolean lockNotificationStatus = resMgr.undoLocking(resourceBean, con);
			
			if (! lockNotificationStatus) {
				//Undolocking did not complete; re-insert the notification so that it is retried later.
				insert(resourceBean);
			}
					
		} catch (RMConnectivityException e) {
			//Insert the Resourcelockbean again in the monitor. This will be picked up in the next iteration of the Lockmonitor thread. 
			insert(resourceBean);
		} catch (RMSuspendedException e) {
			//RM has been suspended. Insert the Resourcelockbean again in the monitor. This will be picked up in the next iteration of the Lockmonitor thread. 
			insert(resourceBean);
		} catch (SQLException e) {
			//SQLException occured during DB access for undoLocking. Reinsert the Lock notification so that it is retried later. 
			insert(resourceBean);
		} catch (RMDiscardException e) {
			//Since we have got the discard notification do not add resourcelockbean to monitor.
			log.enqueue(4, 0, "RMLockMonitor.lockNotification()", -1, null, "Got discard notification. So ignoring the lock notification for lock Args "+resourceBean.getLockArgs()+" for Job ID "+resourceBean.getJobId());	
		} finally {
			// The system connection is returned on every path, including the re-queue paths.
			if (con != null) {
				DBUtils.releaseSystemDBConnection(con);
			}
		}
	}
}
