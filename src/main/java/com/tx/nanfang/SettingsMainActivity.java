/*
 * Builds the settings menu as a list of icon/title/detail maps and dispatches each tap by the
 * row's icon key, either to another screen or to a dialog that writes a preference. The list is
 * rebuilt on every resume and after each setting change. refreshList draws it at once with the
 * last known cache size, then a background thread measures the cache folder and redraws on the UI
 * thread. The update check fetches a plain-text file and compares its version with the installed
 * one.
 */
package com.tx.nanfang;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tx.extras.FileUtils;
import com.tx.global.GlobalConst;
import com.tx.global.PushService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SettingsMainActivity extends BaseActivity {
	private ListView mListView;
	
	/**
	 * Holds the menu rows in display order. The icon value is both the click dispatch key and the
	 * drawable name the adapter loads, and "-" marks a separator row.
	 */
	private ArrayList<HashMap<String, String>> SettingsMenuData = new ArrayList<HashMap<String, String>>();
	/**
	 * Stays empty until the first background measurement finishes, so the cache row first shows no
	 * detail.
	 */
	private String CacheFolderSize = "";
	
	private SharedPreferences sharedPreferences;
	
	private SettingsMainAdapter adapter;
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_settings_main);  
        
        sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        
		ImageView btn_back;
		btn_back = (ImageView)findViewById(R.id.settings_main_btn_back);
		btn_back.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsMainActivity.this.finish();
			}
		});
		
		mListView = (ListView)findViewById(R.id.settings_main_list_view);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Separator rows carry icon "-" and match no branch, so tapping them does nothing.
				// The key iocn_collect must be spelled the same here and in setMenuData.
				String icon = SettingsMenuData.get(position).get("icon");
				if(icon.equals("icon_message")) {
					Intent intent = new Intent(SettingsMainActivity.this, SettingsPushMessageActivity.class);
					startActivity(intent);
				} else if(icon.equals("iocn_collect")) {
					Intent intent = new Intent(SettingsMainActivity.this, SettingsFavoriteActivity.class);
					startActivity(intent);
				} else if(icon.equals("icon_calculator")) {
					Intent intent = new Intent(SettingsMainActivity.this, SettingsCalcuatorActivity.class);
					startActivity(intent);
				} else if(icon.equals("icon_font1")) {
					final String[] items = getResources().getStringArray(R.array.font_item);
					
					new AlertDialog.Builder(SettingsMainActivity.this)
					.setTitle("请选择文章内容字体大小")
					.setItems(items, new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int which) {
					    	  Editor editor = sharedPreferences.edit();
					    	  // Stores the chosen label itself, not its index, so the font row
					    	  // shows exactly that text as its detail.
					    	  editor.putString("NEWS_FONT_SIZE", items[which]);
					    	  editor.commit();
					    	  refreshList();
					      }
					})
				    .show();
					
				} else if(icon.equals("icon_push")) {
					final String[] items = {"关闭", "打开"};
					
					new AlertDialog.Builder(SettingsMainActivity.this)
					.setTitle("请选择是否接收推送信息")
					.setItems(items, new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int which) {
					    	  Editor editor = sharedPreferences.edit();
					    	  // Item 0 stores false and stops PushService, and any other item
					    	  // stores true and starts it, which keeps the saved flag and the
					    	  // service in step.
					    	  editor.putBoolean("PUSH", (which==0 ? false : true));
					    	  editor.commit();
					    	  refreshList();
					    	  
					    	  if(which==0) {
								Intent intent = new Intent(getBaseContext(), PushService.class);
								stopService(intent);
							  } else {
								Intent intent = new Intent(getBaseContext(), PushService.class);
								startService(intent);
							  }
					      }
					})
				    .show();
				} else if(icon.equals("icon_cache")) {
					new AlertDialog.Builder(SettingsMainActivity.this)
				    .setTitle("是否清理系统缓存？")
				    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				         public void onClick(DialogInterface dialog, int whichButton) {
				        	 // Calling refreshList after the deletion redraws the list and starts
				        	 // a new size measurement.
				        	 FileUtils.deleteFile();
				        	 refreshList();
				         }
				    })
				    .setNegativeButton("取消", null)
				    .show();
				} else if(icon.equals("icon_suggest")) {
					Intent intent = new Intent(SettingsMainActivity.this, FeedbackActivity.class);
					startActivity(intent);
				} else if(icon.equals("icon_check_update")) {
					checkUpdate();
				} else if(icon.equals("icon_about")) {
					Intent intent = new Intent(SettingsMainActivity.this, AboutActivity.class);
					startActivity(intent);
				} else if(icon.equals("icon_new_intro")) {
					Intent intent = new Intent(SettingsMainActivity.this, WelcomeActivity.class);
					startActivity(intent);
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on every resume refreshes the font, push, cache and version details shown in
		// the rows.
		refreshList();
	}
	
	private void refreshList() {
		fillListProc();
		
		// The folder size is measured off the main thread because it reads the file system. The
		// result reaches the list through getCacheFolderSize.
		new Thread(new Runnable(){
            @Override
            public void run() {
            	getCacheFolderSize();
            }
        }).start();
	}
	
	private void fillListProc() {
		setMenuData();
		// A new adapter is set each time, because setMenuData refills the same list.
		adapter = new SettingsMainAdapter(SettingsMainActivity.this, SettingsMenuData);
		mListView.setAdapter(adapter);
	}
	
	private void getCacheFolderSize() {
		File f = new File(FileUtils.getStorageDirectory());
		// Runs on the worker thread. The formatted size is stored before fillListProc is posted,
		// so the redrawn cache row shows it.
		CacheFolderSize = FileUtils.getFormatSize(FileUtils.getFolderSize(f));
		
		this.runOnUiThread(new Runnable() {
            public void run() {
            	fillListProc();
            }
        });
	}
	
	private void setMenuData() {
		// This default applies until a font size is chosen. PUSH defaults to false, which shows
		// the same label as picking item 0 in the push dialog.
		String NewsFontSize = sharedPreferences.getString("NEWS_FONT_SIZE", "小");
		
		SettingsMenuData.clear();
		// The separators at the start, between groups and at the end are drawn as empty tag rows
		// by the adapter.
		SettingsMenuData.add(ProcSettingsData("-", "", ""));
		SettingsMenuData.add(ProcSettingsData("iocn_collect", "我的收藏", ""));
		SettingsMenuData.add(ProcSettingsData("icon_message", "消息中心", ""));
		SettingsMenuData.add(ProcSettingsData("icon_calculator", "贷款计算器", ""));
		SettingsMenuData.add(ProcSettingsData("-", "", ""));
		SettingsMenuData.add(ProcSettingsData("icon_font1", "阅读字体设置", NewsFontSize));
		SettingsMenuData.add(ProcSettingsData("icon_push", "新闻推送开关", (!sharedPreferences.getBoolean("PUSH", false) ? "关闭" : "打开")));
		SettingsMenuData.add(ProcSettingsData("icon_cache", "清理缓存", CacheFolderSize));
		SettingsMenuData.add(ProcSettingsData("-", "", ""));
		SettingsMenuData.add(ProcSettingsData("icon_suggest", "意见或建议", ""));
		SettingsMenuData.add(ProcSettingsData("icon_check_update", "检查更新", GlobalConst.getAppVersionName(this)));
		SettingsMenuData.add(ProcSettingsData("icon_about", "关于我们", ""));
		SettingsMenuData.add(ProcSettingsData("icon_new_intro", "新功能介绍", ""));
		SettingsMenuData.add(ProcSettingsData("-", "", ""));
	}
	
	private HashMap<String, String> ProcSettingsData(String icon, String title, String detail) {
		HashMap<String, String> map = new HashMap<String, String>();
		
		map.put("icon", icon);
		map.put("title", title);
		map.put("detail", detail);
		return map;
	}
	
	private void checkUpdate() {
		showLoading();
        // 初始化网络访问队列
		RequestQueue requestQueue = GlobalConst.getRequestQueue(this);
		
		StringRequest StringObjectRequest = new StringRequest(Request.Method.GET, "http://updates.example/app/update/nanfang.txt",
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					final String[] updateInfo = response.split("\n");
					
					SettingsMainActivity.this.runOnUiThread(new Runnable() {
			            public void run() {
			            	
							// Fewer than three lines means there is no notes line at all, and that
							// case is treated as a failed fetch.
							if(updateInfo.length < 3) {
								hideLoading();
								showToast("获取升级信息失败！");
							} else {
								String ver = updateInfo[0];
								String url = updateInfo[1];
								String content = "";
								for(int i=2;i<updateInfo.length;i++) {
									content += updateInfo[i] + "\n";
								}
								
								hideLoading();
								
								// Any exception from the version comparison or from building the
								// dialog shows an error toast rather than escaping the callback.
								try
								{
									// The dialog appears only when isNewerVersion returns true for
									// the fetched version against the installed version name;
									// otherwise the other toast is shown.
									if(GlobalConst.isNewerVersion(ver, GlobalConst.getAppVersionName(SettingsMainActivity.this))) {
										new AlertDialog.Builder(SettingsMainActivity.this)
									    .setTitle("发现新版本 " + ver)
									    .setMessage(content)
									    .setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
									         public void onClick(DialogInterface dialog, int whichButton) {
									        	 Intent intent = new Intent();
									        	 intent.setAction(Intent.ACTION_VIEW);
									        	 Uri content_url = Uri.parse(url);
									        	 intent.setData(content_url);
									        	 startActivity(intent);
									         }
									    })
									    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
									        public void onClick(DialogInterface dialog, int whichButton) {
									            
									         }
									     })
									    .show();
										
									} else {
										showToast("您使用的已经是最新版本！");
									}
								} catch(Exception e) {
									showToast("获取更新信息出错！");
								}
							}
			            }
			        });
				}
			}, new com.android.volley.Response.ErrorListener() {
				@Override
                public void onErrorResponse(VolleyError e) {
					// An error shows its text in a long toast and clears the loading indicator.
					// The success path clears it separately in each branch.
					showLongToast("e: " + e);
					hideLoading();
				}
			}
		);
		
		// The request runs through the shared queue from GlobalConst. Its callbacks fire later, so
		// checkUpdate returns with loading still shown.
		requestQueue.add(StringObjectRequest);
	}
}
