package com.galtador.mde.melody.collab.server.repository;

import java.io.File;

import org.eclipse.emf.cdo.server.IRepository;

/**
 * An extension that the collab server calls around the activation of each repository.
 */
public interface IRepositoryExtension {

	/**
	 * Called before the repository is activated.
	 * 
	 * @return true when the repository's content has been replaced
	 */
	boolean prepare(IRepository repository, File configFile) throws Exception;

	/**
	 * Called after the repository is activated.
	 */
	void extend(IRepository repository, File configFile) throws Exception;
}
