package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.AtomicServices;
import com.hp.ov.activator.resmgr.OperationDescriptor;
import com.hp.ov.activator.resmgr.XidSerial;
import com.hp.ov.activator.resmgr.par.StateSavingConstants;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Maintains an ordered list of all (atomic) services in a transaction
 */
public class TaskStore implements Serializable {

	/**
	 * Holds OperationDescriptor entries in insertion order; numTasks always equals its size. Most
	 * methods lock on this list while moving the cursor or changing entries.
	 */
	private final ArrayList tasks = new ArrayList();

	/**
	 * Transient, so after deserialization it is null until setLogger is called; store dereferences
	 * it.
	 */
	private transient Logger log;

	// tasks[]  contains the operation descriptors.
	// numTasks is the number of tasks/atomic services stored
	// currentTask is the task we are currently on (the index into tasks[])
	private int numTasks = 0, currentTask = -1;

	private XidSerial xidSer;
	
	private String priority;

	/**
	 * Keyed by service name plus task index, e.g. "create" stored third becomes "create2". Each
	 * value is the ordered list of snapshots for that task, and the map keeps insertion order.
	 */
	private LinkedHashMap<String, Vector<OperationDescriptor>> stateTracker;

	public TaskStore(Logger log, XidSerial xidSer) {
		this.log = log;
		this.xidSer = xidSer;
		stateTracker = new LinkedHashMap<String, Vector<OperationDescriptor>>();
	}

	public void setLogger(Logger log) {
		this.log = log;
	}

	/**
	 * Stores a new OperationDescriptor based on the parms passed.
	 * Note: this will always update the currentTask and numTasks vars so the pointer always is at the end.
	 * 
	 * @param name the atomic service name
	 * @param parms the atomic service parameters
	 * @param operationStatus the initial operation status
	 */
	public void store(String name, String[] parms, int operationStatus) {
		synchronized (tasks) {
			OperationDescriptor operation = new OperationDescriptor(operationStatus, name, parms);
			tasks.add(operation);

			// The cursor moves to the new entry, so state calls made after store apply to it.
			currentTask = numTasks;
			numTasks++;
			// The snapshot of the initial status becomes the first history entry for this task.
			insertStateTrack(name + currentTask, operation);

			log.enqueue(2, 0, "TaskStore.store", -1, null, 
					MessageFormat.format(MsgHandler.getString("293", "atomic task {0} is in state {1}"), 
							AtomicServices.AS2String(name, parms), AtomicServices.statusToString(operationStatus)));
		}
	}

	/**
	 * Change the status of the current atomic task.
	 * 
	 * @param opStatus the actual status (CREATED, RUNNING, DONE, etc)
	 * @return old status of the operation.
	 */
	public int updateCurrentAtomicTaskState(int opStatus) {
		// Resets both error codes to 0.
		return updateCurrentAtomicTaskState(opStatus, 0, 0);
	}

	/**
	 * Change the status of the current atomic task.
	 * <p>
	 * Two additional codes per operation can be provided.
	 * 
	 * @param opStatus the actual status (CREATED, RUNNING, DONE, etc).
	 * @param majorCode RM error Code per operation.
	 * @param minorCode external error Code per operation.
	 * @return old status of the operation, or 0 if no task is active.
	 */
	public int updateCurrentAtomicTaskState(int opStatus, int majorCode, int minorCode) {
		synchronized (tasks) {
			if (currentTask != -1) {
				OperationDescriptor opDesc = (OperationDescriptor) tasks.get(currentTask);
				int prevStatus = opDesc.status;
				opDesc.status = opStatus;
				opDesc.setCodes(majorCode, minorCode);
				// Appends a new snapshot instead of replacing one, so the tracker keeps every
				// status the task passed through.
				insertStateTrack(opDesc.atomicServiceName + currentTask, opDesc);
				return prevStatus;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Sets the pointer to the operation before the first.
	 * Use before forward loops.
	 * The next call to getNextTask() will return the first operation.
	 */
	public void setFirstTask() {
		currentTask = -1;
	}

	/**
	 * Set pointer to the operation after the last operation.
	 * The next call to getPrevTask() will return the last operation.
	 */
	public void setLastTask() {
		currentTask = numTasks;
	}

	public OperationDescriptor getNextTask() {
		synchronized (tasks) {
			// At the end the cursor stays put and null is returned; with no tasks, the first call
			// after setFirstTask returns null.
			if (currentTask >= numTasks - 1) {
				return null;
			}
			currentTask++;
			return (OperationDescriptor) tasks.get(currentTask);
		}
	}

	public OperationDescriptor getPrevTask() {
		synchronized (tasks) {
			// Stops before moving below 0, so after setLastTask with 3 tasks the calls return
			// indexes 2, 1 and 0, then null.
			if (currentTask <= 0) {
				return null;
			}
			currentTask--;
			return (OperationDescriptor) tasks.get(currentTask);
		}
	}

	public Object saveAtomicTaskState(Object k, Object v, int stateMapType) {
		synchronized (tasks) {
			if (currentTask == -1) {
				throw new RuntimeException("setAtomicTaskState() used while no task is active");
			}
			OperationDescriptor opDesc = (OperationDescriptor) tasks.get(currentTask);
			// Any type other than PERSISTENT uses the transient map. Both maps are created on
			// first write, and put returns the previous value or null.
			if (stateMapType == StateSavingConstants.PERSISTENT) {
				if (opDesc.stateMap == null) {
					opDesc.stateMap = new HashMap<Object, Object>();
				}
				return opDesc.stateMap.put(k, v);
			}

			if (opDesc.transientStateMap == null) {
				opDesc.transientStateMap = new HashMap<Object, Object>();
			}
			return opDesc.transientStateMap.put(k, v);
		}
	}

	public Object getAtomicTaskState(Object k, int stateMapType) {
		synchronized (tasks) {
			if (currentTask == -1) {
				throw new RuntimeException("getAtomicTaskState() used while no task is active");
			}
			OperationDescriptor opDesc = (OperationDescriptor) tasks.get(currentTask);
			if (stateMapType == StateSavingConstants.PERSISTENT) {
				if (opDesc.stateMap == null) {
					return null;
				} else {
					return opDesc.stateMap.get(k);
				}
			} else {
				if (opDesc.transientStateMap == null) {
					return null;
				}
				return opDesc.transientStateMap.get(k);
			}
		}
	}

	public boolean atomicTaskStateContainsKey(Object k, int stateMapType) {
		synchronized (tasks) {
			if (currentTask == -1) {
				throw new RuntimeException("getAtomicTaskState() used while no task is active");
			}
			OperationDescriptor opDesc = (OperationDescriptor) tasks.get(currentTask);
			if (stateMapType == StateSavingConstants.PERSISTENT) {
				if (opDesc.stateMap == null) {
					return false;
				} else {
					return opDesc.stateMap.containsKey(k);
				}
			} else {
				if (opDesc.transientStateMap == null) {
					return false;
				} else {
					return opDesc.transientStateMap.containsKey(k);
				}
			}
		}
	}

	public void setAtomicTaskDoneRequested() {
		synchronized (tasks) {
			if (currentTask == -1) {
				throw new RuntimeException("setAtomicTaskDoneRequested() used while no task is active");
			}
			OperationDescriptor opDesc = (OperationDescriptor) tasks.get(currentTask);
			// Done can only be requested while the current task is in DO_ACTIVE; any other status
			// throws.
			if (opDesc.status != AtomicServices.DO_ACTIVE) {
				throw new RuntimeException("setAtomicTaskDoneRequested() used while no task is active");
			}

			opDesc.doneRequested = true;
		}
	}

	/**
	 * @return true if done was requested for the current active task.
	 */
	public boolean getAtomicTaskDoneRequested() {
		if (currentTask == -1) {
			return false;
		}
		OperationDescriptor opDesc = (OperationDescriptor) tasks.get(currentTask);
		return opDesc.doneRequested;
	}

	
	/**
	 * Returns the view onto tasks[].
	 *
	 * @return tasks[] string view.
	 */
	public String toString() {
		synchronized (tasks) {
			if (numTasks == 0) {
				return "TaskStore contains 0 tasks";
			}

			String s = "";
			s += "TaskStore contains " + numTasks + " tasks\n";

			for(int i = 0; i < numTasks; i++) {
				s += tasks.get(i).toString();
			}

			return s;
		}
	}

	/**
	 * Returns a tracking array of OperationDescriptor objects.
	 * <p>
	 * See {@link OperationDescriptor#track()}.
	 *
	 * @return the array of ODs, or null if no tasks are stored.
	 */
	public OperationDescriptor[] track() {
		synchronized (tasks) {
			// An empty store returns null, not an empty array.
			if (numTasks == 0) {
				return null;
			}

			Object[] opDescArr = tasks.toArray();
			OperationDescriptor[] tracked = new OperationDescriptor[opDescArr.length];

			for (int i = 0; i < opDescArr.length; i++) {
				// Each element is a track() snapshot, not the live descriptor.
				tracked[i] = ((OperationDescriptor) opDescArr[i]).track();
			}

			return tracked;
		}
	}

	public XidSerial getXidSer() {
		return xidSer;
	}
	
	public HashMap<String, Vector<OperationDescriptor>> getStateTracker() {
		return stateTracker;
	}
	
	private void insertStateTrack(String taskName, OperationDescriptor operation) {
		
		Vector<OperationDescriptor> operations = null;
		
		if (stateTracker.containsKey(taskName)) {
			operations = stateTracker.get(taskName);
			operations.add(operation.track());
		} else {	
			operations = new Vector<OperationDescriptor>();
			operations.add(operation.track());
			stateTracker.put(taskName, operations);
		}
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getPriority() {
		return priority;
	}
}
