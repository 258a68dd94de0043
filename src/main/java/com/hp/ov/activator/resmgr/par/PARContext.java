/*
 * Gathers in one type the services a PARPlugin receives through setContext. It inherits
 * atomic-task and transaction state saving, done requests, logging and data upload from five
 * interfaces. It adds remote script and command execution, file copying to and from hosts,
 * resource lookup, ADATA blob storage, text encryption and pooled connections. Execution and copy
 * calls report through an ExecutionDescriptor.
 */
package com.hp.ov.activator.resmgr.par;

import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolClosedException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolExhaustedException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.RemoteObjectException;
import com.hp.ov.activator.resmgr.pooling.Connection;
import com.hp.ov.activator.util.EncryptDecryptException;

import java.io.File;
import java.net.InetAddress;

public interface PARContext
  extends AtomicTaskStateSaver, TransactionStateSaver, DoneRequestor, PARLogger, DataUploader {
  /**
   * Script overloads differ only in how the host is given, as an InetAddress or a String; the
   * four-argument forms add the inUndo flag.
   */
  public ExecutionDescriptor executeScript(String scriptName, InetAddress host, String[] args)
    throws PluginException;

  public ExecutionDescriptor executeScript(String scriptName, String host, String[] args)
    throws PluginException;

  public ExecutionDescriptor executeScript(String scriptName, InetAddress host, String[] args,
                                           boolean inUndo)
    throws PluginException;

  public ExecutionDescriptor executeScript(String scriptName, String host, String[] args,
                                           boolean inUndo)
    throws PluginException;

  /**
   * Command overloads mirror the script ones but always take inUndo; the last two also take
   * asUser, placed before the host.
   */
  public ExecutionDescriptor executeCommand(String cmd, InetAddress host, String[] args,
                                            boolean inUndo)
    throws PluginException;

  public ExecutionDescriptor executeCommand(String cmd, String host, String[] args, boolean inUndo)
    throws PluginException;

  public ExecutionDescriptor executeCommand(String cmd, String asUser, InetAddress host,
                                            String[] args, boolean inUndo)
    throws PluginException;

  public ExecutionDescriptor executeCommand(String cmd, String asUser, String host, String[] args,
                                            boolean inUndo)
    throws PluginException;

  public String getName();

  /**
   * Unlike the execute methods, the copy methods declare no checked exception, so failures come
   * back only through the returned ExecutionDescriptor or as unchecked exceptions.
   */
  public ExecutionDescriptor copyToDest(File source, InetAddress destHost, File destFilePath);

  public ExecutionDescriptor copyToDest(File source, String destHost, File destFilePath);

  /**
   * Same shape as copyToDest with the direction reversed: destSource is read on destHost.
   */
  public ExecutionDescriptor copyFromDest(File destSource, InetAddress destHost, File destFilePath);

  public ExecutionDescriptor copyFromDest(File destSource, String destHost, File destFilePath);

  public String getVersion();

  /**
   * Returns raw bytes for the given kind; getResourceAsString is the String form and throws the
   * same PluginException.
   */
  public byte[] getResource(String kind)
    throws PluginException;

  public String getResourceAsString(String kind)
    throws PluginException;

  // returns the parent transaction ID (that of the JOB) a PAR is running under
  public String getXID();

  // returns activation ID associated with a PAR
  public String getJobId();

  // save data of type byte array into ADATA table BLOB
  public String saveData(String type, long length, byte[] val, int compression,
                         String name, String parName, String tag)
    throws PluginException, InterruptedException;

  // read the data from ADATA table BLOB field
  public byte[] readData(String dataUUID, long offset, int len)
    throws PluginException, InterruptedException;

  // encrypts the given text
  public String encrypt(String plaintext)
    throws EncryptDecryptException;

  // decrypts the given text
  public String decrypt(String ciphertext)
    throws EncryptDecryptException;
  
  // save data of type object into ADATA table BLOB
  public String saveData(String type, Object val, String name, String parName, String tag)
    throws PluginException, InterruptedException;

  // read the data from ADATA table BLOB field - deserialized
  public Object readDataAsObject(String dataUUID, long offset, int len)
    throws PluginException, InterruptedException;

  /**
   * Descriptor-based lookup with a caller-set doNotThrowIfStopped flag; only this overload also
   * declares PoolInvalidConfigurationException.
   */
  public Connection getConnection(PoolConfigurationDescriptor descriptor, boolean doNotThrowIfStopped)
    throws RemoteObjectException, PoolInvalidConfigurationException, PoolExhaustedException,
    PoolClosedException, PoolingException, InterruptedException;

  /**
   * Looks the pool up by name instead of a full PoolConfigurationDescriptor, so it declares no
   * configuration exception.
   */
  public Connection getConnection(String poolName)
    throws RemoteObjectException, PoolExhaustedException,
    PoolClosedException, PoolingException, InterruptedException;

  /**
   * Takes a Connection back and declares no checked exceptions, so callers can invoke it from
   * cleanup code without extra handling.
   */
  public void releaseConnection(Connection connection);
}
