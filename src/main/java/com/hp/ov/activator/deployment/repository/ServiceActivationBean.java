package com.hp.ov.activator.deployment.repository;

import com.hp.ov.activator.deployment.adapter.DeploymentAdapter;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Answers questions on the deployed plug-ins and their atomic services, from the
 * PARs that the deployment adapter has deployed.
 */
public class ServiceActivationBean {
    /** @return the id of the deployed plug-in of that name and namespace, or -1 */
    public int fetchPluginIdByName(String name, String namespace) throws RemoteException {
        List<DeploymentAdapter.DeployedPAR> pars = DeploymentAdapter.getDeployedPARs();
        for (int i = 0; i < pars.size(); i++) {
            if (pars.get(i).name.equals(name) && pars.get(i).namespace.equals(namespace)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the atomic services of the plug-in with that id */
    public ServiceDescriptor[] fetchServicesByPluginID(int id) throws RemoteException {
        List<DeploymentAdapter.DeployedPAR> pars = DeploymentAdapter.getDeployedPARs();
        if (id < 0 || id >= pars.size()) {
            return new ServiceDescriptor[0];
        }
        DeploymentAdapter.DeployedPAR par = pars.get(id);
        ServiceDescriptor[] services = new ServiceDescriptor[par.tasks.size()];
        int i = 0;
        for (String task : par.tasks.keySet()) {
            services[i++] = new ServiceDescriptor(par.namespace, task);
        }
        return services;
    }
}
