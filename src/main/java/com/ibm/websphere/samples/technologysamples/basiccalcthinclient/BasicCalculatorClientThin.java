package com.ibm.websphere.samples.technologysamples.basiccalcthinclient;

import com.ibm.websphere.samples.technologysamples.basiccalcclient.common.BasicCalculatorClient;
import com.ibm.websphere.samples.technologysamples.ejb.stateless.basiccalculatorejb.BasicCalculatorHome;

import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * <p>
 * This client demonstrates some useful business methods of a stateless session
 * EJB based basic calculator. This client is a thin Java EE client. (No
 * application server runtime is involved on the client side.)
 * </p>
 * 
 */
public class BasicCalculatorClientThin extends BasicCalculatorClient {
	/**
	 * Default class constructor.
	 */
	public BasicCalculatorClientThin() {
	}

	/*
	 * This is a Java EE thin client. This means that the application server is
	 * not running on the client. Obviously, the J2EE application client
	 * container, and its initialized server-side EJB naming environment is
	 * missing. In order to look up the EJBHome, the JNDI environment properties
	 * for this client have to be set to those of its server counterpart.
	 * 
	 * Note: this client does only need an ORB run-time, no Java EE runtime on
	 * its side.
	 * 
	 * @see com.ibm.websphere.samples.technologysamples.basiccalcclient.common.BasicCalculatorClient#init()
	 */
	public void init() throws NamingException, CreateException,
			RemoteException {

		/*
		 * Look-up JNDI environment information on client
		 * System.setProperties(...) may be used externally.
		 */
		String providerUrl = System.getProperties().getProperty(
				"java.naming.provider.url");
		String namingFactory = System.getProperties().getProperty(
				"java.naming.factory.initial");

		/*
		 * Initialize Properties
		 */
		Properties p = new Properties();
		// Properties is a Hashtable, so a null value throws NullPointerException here. Both system
		// properties must therefore be set before init() runs.
		p.put("java.naming.provider.url", providerUrl);
		p.put("java.naming.factory.initial", namingFactory);

		// Each step prints "Done." only after it returns, so when a step throws, the last
		// unfinished line of output shows which one failed.
		System.out.print("--Creating InitialContext... ");
		InitialContext initCtx = new InitialContext(p);
		System.out.println("Done.");

		System.out.print("--Looking-up Home... ");
		Object homeObject = initCtx.lookup("WSsamples/BasicCalculator");
		System.out.println("Done.");

		System.out.print("--Narrowing... ");
		// The looked-up object arrives as an RMI-IIOP reference, so it is narrowed rather than
		// cast. A plain cast can fail on an IIOP stub.
		bcHome = (BasicCalculatorHome) PortableRemoteObject.narrow(homeObject,
				BasicCalculatorHome.class);
		System.out.println("Done.");

		System.out.print("--Creating Home... ");
		bc = bcHome.create();
		System.out.println("Done.");
	}
}
