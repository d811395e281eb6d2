/*
 * Extends ThreadLocal so that other threads' values can be listed and removed. Each non-null value
 * passed through get or set is mirrored in a map keyed by thread, and keys and get(Thread) read
 * that mirror. remove(Thread) clears the mirror entry and, by reflection, the entry in the target
 * thread's own ThreadLocalMap. The reflected Method objects are cached in static fields shared by
 * all instances.
 */
package kd.bos.script.util;

import com.google.common.collect.MapMaker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * 此类扩展了 {@link java.lang.ThreadLocal} 以增加 {@link #keys()} 支持获取线程局部的数据 <br>
 * 
 * <p>TODO 是否需要添加 定时器 或 轮训 去清除无用的 map key</p>
 * 
 *
 */
public class ThreadLocalEx<T> extends ThreadLocal<T> {
	
	/**
	 * Weak keys let entries for unreachable threads be dropped, and Guava's weak keys compare
	 * threads by identity.
	 */
	private final ConcurrentMap<Thread, T> map = new MapMaker().weakKeys().makeMap();
	
    private static volatile Method getMapMethod;

    private static volatile Method removeMethod;
	
	@Override
	public T get() {
		// 不做空处理, 否则影响线程的获取
		T val = super.get();
		Thread t = Thread.currentThread();
		// A null value, including one that was never set, also drops this thread from the mirror.
		if (val == null) { // value is null, remove key
            map.remove(t);
        } else if (!map.containsKey(t)) {//打减少map put操作，这块可能存在并发问题。不过可以接受
            map.put(t, val); // value is not null, add key ?
        }
		return val;
	}
	
	@Override
	public void set(T value) {
		if (value == null) {
			map.remove(Thread.currentThread());
		} else {
			map.put(Thread.currentThread(), value);
		}
		super.set(value);
	}
	
	/**
	 * 获取所有 thread的 keys
	 * @return
	 */
	public Set<Thread> keys() {
		// Returns a copy, so later changes to the map do not affect the returned set.
		return new HashSet<Thread>(this.map.keySet());
	}
	
	/**
	 * 根据 thread 获取 value
	 * @param t
	 * @return
	 */
	public T get(Thread t) {
		// Reads only the mirror, so it returns null for a thread that has not set or read a
		// non-null value through this instance.
		return this.map.get(t);
	}
	
	@Override
	public void remove() {
		super.remove();
		this.map.remove(Thread.currentThread());
	}
	
	/**
	 * 根据 thread 移除 key与value
	 * @param t
	 */
	public void remove(Thread t) {
		try {
			this.map.remove(t);//remove key
			Object threadLocalMap = this.invokeGetMethod(t);
	        // remove value
	        this.invokeRemoveMethod(threadLocalMap);
		} catch (Exception e) {
			// Checked reflection exceptions are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
	
	   private Object invokeGetMethod(Thread t) throws NoSuchMethodException, InvocationTargetException,
	            IllegalAccessException {
	        // Double-checked locking on a volatile static field resolves getMap once for all
	        // instances.
	        if (getMapMethod == null) {
	            synchronized (ThreadLocalEx.class) {
	                if (getMapMethod == null) {
	                    Method localGetMapMethod = ThreadLocal.class.getDeclaredMethod("getMap", Thread.class);
	                    localGetMapMethod.setAccessible(true);
	                    getMapMethod = localGetMapMethod;
	                }
	            }
	        }
	        return getMapMethod.invoke(this, t);
	    }

	    private void invokeRemoveMethod(Object threadLocalMap) throws NoSuchMethodException, InvocationTargetException,
	            IllegalAccessException {
	        // A null map means the thread has no ThreadLocalMap yet, so there is nothing to
	        // remove.
	        if (threadLocalMap != null) {
	            if (removeMethod == null) {
	                synchronized (ThreadLocalEx.class) {
	                    if (removeMethod == null) {
	                        Method localRemoveMethod = threadLocalMap.getClass().getDeclaredMethod("remove", ThreadLocal.class);
	                        localRemoveMethod.setAccessible(true);
	                        removeMethod = localRemoveMethod;
	                    }
	                }
	            }
	            removeMethod.invoke(threadLocalMap, this);
	        }
	    }

}
