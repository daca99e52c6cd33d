/*
 * Creates a placeholder object for a class: final classes go through ArgumentsFactory, and all
 * others get a proxy wrapping a ProxyArgument with a fresh InvocationSequence.
 */
package ch.lambdaj.function.argument;

import ch.lambdaj.proxy.ProxyUtil;

import java.lang.reflect.Modifier;

/**
 * Factory that allows to create custom placeholders.
 */
public class CustomPlaceholderFactory {

    @SuppressWarnings("unchecked")
	public static <T> T createNewPlaceholder(Class<T> clazz){
		// Final classes cannot be subclassed, so no proxy is built for them.
		return Modifier.isFinal(clazz.getModifiers())
			? (T) ArgumentsFactory.createArgumentPlaceholder(clazz)
			: (T) ProxyUtil.createProxy(new ProxyArgument(clazz, new InvocationSequence(clazz)), clazz, false, new Class[0]);
	}
  
}
