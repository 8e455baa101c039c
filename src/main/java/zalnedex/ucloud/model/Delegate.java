/*
 * Runnable carrying one value: execute stores it in data, then calls run.
 */
package zalnedex.ucloud.model;

public class Delegate<T> implements Runnable{
	public T data;	
	
	public void execute(T data) 
	{		
		this.data = data;
		run();
	}
	@Override
	public void run()
	{
		
	}
}
