/*
 * Static permission checks over a user's module list. They test whether a named module is granted
 * with at least one operation, whether a named module lists a given operation, and whether a
 * module code is enabled by configuration.
 */
package com.dravotro.disinfectsystem.modules.home.service;

import com.dravotro.disinfectsystem.common.model.Module;

import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;

public class ModulePermissionManager {
	
	public static boolean checkModulePermission(Collection<Module> modules , final String moduleName) {
		
		return CollectionUtils.exists(modules, new Predicate<Module>() {

			@Override
			public boolean evaluate(Module module) {
				// Only modules with a non-empty operation collection can match by name, so a
				// module granted with no operations counts as absent; null modules are skipped.
				return module != null && !CollectionUtils.isEmpty(module.getOperations()) ? StringUtils.equals(module.getName(), moduleName) : false;
			}
		});
	}
	
	public static boolean checkoperations(Collection<Module> modules , final String moduleName , final String operation) {
		// Takes the first module whose name matches; if that one has no operations, false is
		// returned even when a later duplicate would list the operation.
		Module module = CollectionUtils.find(modules, new Predicate<Module>() {

			@Override
			public boolean evaluate(Module module) {
				return module == null ? false : StringUtils.equals(module.getName(), moduleName);
			}
		});
		
		return module != null && !CollectionUtils.isEmpty(module.getOperations()) ? module.getOperations().contains(operation) : false;
	}
	
	/**
	 * 判断此模块是否需要开启
	 */
	public static boolean enableThisModule(Collection<String> enableModules ,String moduleCode) {
		// A null or empty list means no restriction, so every module code is enabled.
		if (CollectionUtils.isEmpty(enableModules)) {
			return true;
		} else {
			return enableModules.contains(moduleCode);
		}
	} 


}
