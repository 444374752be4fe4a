/*
 * Shared base for the app's screens. Every subclass is locked to portrait. On resume and pause it
 * reports page start, page end and session timing to the analytics SDK. It also provides centred
 * toast helpers, a cancelable loading dialog and a reader for text assets. Subclasses call
 * showLoading before network work and hideLoading when that work ends. Both methods use the same
 * dialog field, so only the most recently created dialog is tracked.
 */
package com.tx.nanfang;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class BaseActivity extends Activity
{
	protected Thread loadingThreadHandler;
	protected ProgressDialog loadingDialog;
	/**
	 * Holds this activity itself and is set in onCreate; showLoading builds its dialog from it, so
	 * showLoading must not run before onCreate.
	 */
	protected Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		
		//屏幕始终为竖排
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		MobclickAgent.onPageStart(getLocalClassName()); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName()); // 保证 onPageEnd 在 onPause 之前调用
		MobclickAgent.onPause(this);
	}
	
	public void showToast(int str)
	{
		Toast toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	public void showToast(String str)
	{
		Toast toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	public void showLongToast(String str)
	{
		Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	public void hideLoading()
	{
		// Dismisses only the most recent dialog; with no dialog ever created this does nothing.
		if(loadingDialog != null) loadingDialog.dismiss();
	}
	
	public void showLoading()
    {
    	// Each call replaces the field, so an earlier dialog still showing can no longer be
    	// reached by hideLoading.
    	loadingDialog = new ProgressDialog(context);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setTitle("加载中");
		loadingDialog.setMessage("正在努力为您加载数据，请稍候。");
		loadingDialog.setCancelable(true);
		loadingDialog.show();
    }
	
	public String getFromAssets(String fileName)
	{ 
		BufferedReader bufReader = null;
		try
		{ 
		    InputStreamReader inputReader = new InputStreamReader( getResources().getAssets().open(fileName) ); 
		    bufReader = new BufferedReader(inputReader); 
		    // Lines are joined without their line breaks, so an asset holding "a" and "b" on two
		    // lines yields "ab".
		    String line="";
		    String Resule = "";
		    while((line = bufReader.readLine()) != null) Resule += line;
		    
		    return Resule;
		}
		catch (Exception e)
		{ 
		    e.printStackTrace(); 
	    }
		finally
		{
			if (bufReader != null) try { bufReader.close(); } catch (IOException e) { }
		}
		
		// Reached when the asset cannot be opened or read; the stack trace is printed rather than
		// rethrown, so callers must handle null.
		return null;
	}
	
	public void println(Object str)
	{
		System.out.println(str);
	}
}
