package com.garvador.webserver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.garvador.ExpenseUtil2;
import com.garvador.GoogleAdViewUtil;
import com.garvador.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class WebserverActivity extends AppCompatActivity
{
    /**
     * Static, so it is shared across activity instances; each successful start replaces it.
     */
    public static AndroidWebServer androidWebServer;
    private static final int DEFAULT_PORT = 8080;
    private EditText editTextPort;
    private TextView textViewIpAccess;
    private TextView textViewMessage;
    private BroadcastReceiver broadcastReceiverNetworkState;
    private FloatingActionButton floatingActionButtonOnOff;
     
    /**
     * Only the click handler and the exit dialog change this flag; stopAndroidWebServer itself
     * never clears it.
     */
    public static boolean isStarted = false;
    Context myApp = this;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Set to true when the shown address came from the getIPAddress fallback rather than from wifi
     * or the hotspot.
     */
    boolean isMobilNewwork = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ExpenseUtil2.setThemeActionBar1(this, true);
        setContentView(R.layout.activity_webserver);
        ExpenseUtil2.setupInsets(this);

        setTitle(R.string.webserver_pc);

        this.coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        this.editTextPort = (EditText) findViewById(R.id.editTextPort);
        this.textViewMessage = (TextView) findViewById(R.id.textViewMessage);
        this.textViewIpAccess = (TextView) findViewById(R.id.textViewIpAccess);
        this.setIpAccess();
        this.floatingActionButtonOnOff = (FloatingActionButton) findViewById(R.id.floatingActionButtonOnOff);
        
        // Restores the on-state UI and locks the port field so it cannot change while the server
        // runs.
        if(isStarted)
    	{
        	floatingActionButtonOnOff.setBackgroundTintList(getResources().getColorStateList(R.color.green));
        	textViewMessage.setText(R.string.webserver_on_message);
        	editTextPort.setEnabled(false);
    	}
        else
        {
        	if(stopAndroidWebServer())
        	{
        		textViewMessage.setText(R.string.webserver_off_message);
	        	floatingActionButtonOnOff.setBackgroundTintList(getResources().getColorStateList(R.color.red_light));
	        	editTextPort.setEnabled(true);
        	}
        }
        
        this.floatingActionButtonOnOff.setOnClickListener(new View.OnClickListener()
        { 			
            @Override
            public void onClick(View view)
            {	
            	// Starting or stopping needs wifi or an active hotspot; without either, only a
            	// snackbar is shown and the state is unchanged.
            	if(!isConnectedInWifi() && !isHotspotEnabled())
            	{
            		final Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.wifi_message), Snackbar.LENGTH_LONG);
            		snackbar.show();
            		
            		return;
            	}
            	
            	textViewMessage.setText("Connecting ...");
            	// Toggles the server. When it is not running and the start fails, control falls
            	// into the else branch, but stop does nothing because isStarted is still false.
            	// The text then stays "Connecting ..." next to the error snackbar.
            	if (!isStarted && startAndroidWebServer())
            	{	
            		isStarted = true;
            		
            		floatingActionButtonOnOff.setBackgroundTintList(getResources().getColorStateList(R.color.green));
            		textViewMessage.setText(R.string.webserver_on_message);
    	        	editTextPort.setEnabled(false);
        		}
            	else
            	{
            		if(stopAndroidWebServer())
            		{
	            		isStarted = false;
	            		
	            		textViewMessage.setText(R.string.webserver_off_message);
	    	        	floatingActionButtonOnOff.setBackgroundTintList(getResources().getColorStateList(R.color.red_light));
	    	        	editTextPort.setEnabled(true);
            		}
                }
            }
        });
        
        initBroadcastReceiverNetworkStateChanged();

        GoogleAdViewUtil.getGoogleAdView(this);
    }

    /**
     * Returns true only when a new server was built and started. Any failure in the constructor or
     * in start(), and a port of 0, ends in the catch, which shows the port that was tried.
     */
    private boolean startAndroidWebServer()
    {
        if (!isStarted)
        {
            int port = getPortFromEditText();
            try
            {
            	// Port 0 is sent through the catch so it gets the same error message as a port
            	// that fails to bind.
            	if(port == 0) throw new Exception();
            	
                androidWebServer = new AndroidWebServer(port, myApp);
                androidWebServer.start();
                
                return true;
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            	
            	final Snackbar snackbar = Snackbar.make(coordinatorLayout, "The PORT " + port + " doesn't work, please change it between 1000 and 9999.", Snackbar.LENGTH_LONG);
            	snackbar.show();
            }
        }
        
        return false;
    }

    /**
     * Acts only when the flag is set and an instance exists. Callers must clear isStarted
     * themselves.
     */
    public static boolean stopAndroidWebServer()
    {
        if (isStarted && androidWebServer != null)
        {
        	androidWebServer.stop();
    		return true;
        }
        
        return false;
    }
  
    private void setIpAccess()
    {
        this.textViewIpAccess.setText(getIpAccess());
    }
    
    /**
     * Registered in onCreate and unregistered in onDestroy, so every wifi state or network change
     * during the screen's life re-resolves the shown address.
     */
    private void initBroadcastReceiverNetworkStateChanged()
    {
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    	intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    	
    	this.broadcastReceiverNetworkState = new BroadcastReceiver()
        {   
            @Override
            public void onReceive(Context context, Intent intent)
            {
                setIpAccess();
            }
        };
        
        super.registerReceiver(this.broadcastReceiverNetworkState, intentFilter);
    }
    
    /**
     * Tries sources in order until one gives an address other than 0.0.0.0. When none does, it
     * puts the wifi hint in the message view. The returned text ends with ':' and carries no port.
     */
    private String getIpAccess()
    {
    	WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

        // WifiManager gives the address with its lowest byte first. For example, 0x0101A8C0
        // formats as 192.168.1.1.
        String ip = String.format("%d.%d.%d.%d",
                (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
        
        if("0.0.0.0".equals(ip) && isHotspotEnabled())
        {
        	ip = getHotSpotIpAddress();
        }
        
        if("0.0.0.0".equals(ip))
        {
        	String s = getIPAddress(true);
        	if(!"0.0.0.0".equals(s) && !"".equals(s))
        	{
        		isMobilNewwork = true;
            	ip = s;
        	}
        }
        
        if("0.0.0.0".equals(ip) || "".equals(ip))
        {
        	textViewMessage.setText(R.string.wifi_message);
        }
        
        return "http://" + ip + ":";
    }
    
    /**
     * Scans the network interfaces for a non-loopback address starting with 192.168. Within one
     * interface the last such address wins. The hard-coded default is kept when nothing matches or
     * the enumeration throws.
     */
    private String getHotSpotIpAddress()
    {
    	String ip = "192.168.43.1";
    	
    	try
    	{
	    	Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) 
            {
                NetworkInterface intf = en.nextElement();
                
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) 
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress.getHostAddress().startsWith("192.168")) 
                    {
                    	ip = inetAddress.getHostAddress().toString();
                    }
                }
                
                if(ip.startsWith("192.168"))
                {
                	break;
                }
            }
    	} 
    	catch (SocketException e) 
    	{
            e.printStackTrace();
        }
    	
    	return ip;
    }
    
    /**
     * An empty field gives DEFAULT_PORT (8080); any other text is parsed as an int.
     */
    private int getPortFromEditText()
    {
        String port = this.editTextPort.getText().toString();
        
        if (port.length() > 0)
        {
            return Integer.parseInt(port);
        }

        return DEFAULT_PORT;
    }
    
    /**
     * True only when the active network exists, is available and connected, wifi is enabled, and
     * the network's type name is exactly "WIFI".
     */
    public boolean isConnectedInWifi()
    {
    	WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();

        return (mWifi != null) && (mWifi.isAvailable()) && (mWifi.isConnected()) && (wifiManager.isWifiEnabled()) && (mWifi.getTypeName().equals("WIFI"));
    }
    
    /**
     * Calls the non-public getWifiApState through reflection, and returns true only when the
     * result equals 13. Any reflection failure returns false.
     */
    public boolean isHotspotEnabled()
	{
	    try 
	    {
	        final WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	        final Method method = manager.getClass().getDeclaredMethod("getWifiApState");

	        method.setAccessible(true);

	        final Integer wifiState = (Integer) method.invoke(manager);
	        return wifiState == 13;
	    }
	    catch (Exception e) 
	    {
			e.printStackTrace();
		}
	    
	    return false;
	}
    
    public static String getIPAddress(boolean useIPv4)
    {
	   try 
	   {
	       List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	       
	       for (NetworkInterface intf : interfaces) 
	       {
	           List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
	           for (InetAddress addr : addrs) 
	           {
	               if (!addr.isLoopbackAddress()) 
	               {
	                   String sAddr = addr.getHostAddress();
	                   boolean isIPv4 = sAddr.indexOf(':')<0;

	                   if (useIPv4) 
	                   {
	                       if (isIPv4) 
	                           return sAddr;
	                   } 
	                   else 
	                   {
	                       if (!isIPv4) 
	                       {
	                           int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
	                           return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
	                       }
	                   }
	               }
	           }
	       }
	   } 
	   catch (Exception ex) { } // for now eat exceptions
	   
	   return "0.0.0.0";
	}
    

    /**
     * Back is always consumed. With the server running, "yes" stops it, clears the flag and closes
     * the screen, while "no" closes the screen but leaves the static server running. Other keys
     * return false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {   
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	if(isStarted)
        	{
        		new AlertDialog.Builder(this)
                
                .setTitle(R.string.alert)
                .setMessage(R.string.webserver_exit_message)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        stopAndroidWebServer();
                        isStarted = false;
                        
                        finish();
                    }
        
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }               
                })
                .show();
        	}
        	else
        	{
        		finish();
        	}
        	
            return true;
        }

        return false;
    }

    @Override
    protected void onDestroy()
    { 
        super.onDestroy();

        if(this.broadcastReceiverNetworkState != null)
        {
            unregisterReceiver(this.broadcastReceiverNetworkState);
        }
    }

    /**
     * The home button sends a synthetic back key-down (action 0), so it follows the same exit
     * dialog as the hardware back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        final int id = menuItem.getItemId();
        if (id == android.R.id.home)
        {
            this.dispatchKeyEvent(new KeyEvent(0, KeyEvent.KEYCODE_BACK));
            return true;
        }
        
        return super.onOptionsItemSelected(menuItem);
    }
}
