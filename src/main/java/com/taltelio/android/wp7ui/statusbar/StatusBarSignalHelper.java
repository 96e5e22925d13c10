/*
 * Computes a signal level by loading the platform SystemUI package's code into this process and
 * instantiating its status bar policy or network controller class by reflection. It injects a
 * SignalStrength and ServiceState into that object's private fields, calls its private update
 * method, and reads back the level it derived. The static initializer and patchBatteryStats swap
 * battery-stats references for MockBatteryStats. ServiceStubContext hands out notification and
 * status bar managers whose service references point at mock implementations, so the borrowed
 * object runs against local stubs. The constructor prepares the class loader, and
 * resolveSignalLevel loads the class lazily, caches one instance and returns Integer.MAX_VALUE
 * when no level is found.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.android.internal.app.IBatteryStats;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

@SuppressWarnings({ "rawtypes", "unchecked" })
public final class StatusBarSignalHelper {

	public static final String TAG = StatusBarSignalHelper.class
			.getSimpleName();

	// Static icon-table fields searched by findIconLevel in this order; the first table containing
	// the current icon id decides the level.
	private static final String[] SIGNAL_FIELD_NAMES = new String[] {
			"sSignalImages",
			"sSignalImages_r",
			"sDataNetType_g",
			"sDataNetType_3g",
			"sDataNetType_e",
			"sDataNetType_h",
			"sDataNetType_3g_plus",
			"sDataNetType_4g",
			"sDataNetType_lte",
			"sDataNetType_3_5g",
			"sDataNetType_2g",
			"sSignalImages_5bar",
			"sSignalImages_6bar",
			"sSignalImages_r_5bar",
			"sSignalImages_r_6bar",
			"sSignalImages_cdma",
			"sSignalImages_cdma_r",
			"sSignalImages_cdma_r_flash",
			"sDataNetType_h_plus",
			"sDataNetType_1x",
			"sWimaxSignalImages",
			"sWifiSignalImages",
			"sWifiAPSignalImages" };

	static {
		// Tries to set BatteryStatsService.sService in this process to a mock. If that fails,
		// every field of that class typed IBatteryStats is set instead. All failures are
		// swallowed, so loading this class never fails when the service class is absent.
		boolean patched = false;
		try {
			Class serviceClass = Class.forName("com.android.server.am.BatteryStatsService");
			if (serviceClass != null) {
				Field field = serviceClass.getDeclaredField("sService");
				if (field != null) {
					field.setAccessible(true);
					field.set(null, new MockBatteryStats());
					patched = true;
				}
			}
		} catch (Throwable ex) {
		}
		// Fall back to replacing every IBatteryStats field of the service
		if (!patched) {
			try {
				Class neededClass = IBatteryStats.class;
				Class serviceClass = Class.forName("com.android.server.am.BatteryStatsService");
				if (serviceClass != null) {
					Field[] fields = serviceClass.getDeclaredFields();
					for (Field field : fields) {
						field.setAccessible(true);
						Class fieldClass = field.getType();
						if (neededClass.equals(fieldClass)) {
							field.set(null, new MockBatteryStats());
						}
					}
				}
			} catch (Throwable ex) {
			}
		}
	}

	private final Context context;
	// Reflective field lookups made by findIconLevel, keyed by field name; cleared by
	// unregisterListeners, so lookups repeat on the next call.
	private WeakHashMap<String, Field> fieldCache = new WeakHashMap<String, Field>();

	private ApplicationInfo appInfo = null;

	// Only when SystemUI is flagged as a system app is systemUiSourceDir filled in; otherwise it
	// stays null.
	private boolean systemUiIsSystemApp = false;

	private boolean batteryStatsPatched = false;

	private String systemUiSourceDir = null;

	// Loader over SystemUI's package path with the system class loader as parent. It stays null if
	// construction throws, and resolveSignalLevel then always returns Integer.MAX_VALUE.
	private PathClassLoader systemUiClassLoader = null;

	private Class<?> policyClass = null;

	private Object policyInstance = null;

	// Falls back to the caller's own context when the SystemUI package is not found. Either way
	// the context is wrapped in ServiceStubContext, so the policy constructor receives the stubbed
	// services.
	public StatusBarSignalHelper(Context context) {
		Context sysUiContext = null;
		try {
			sysUiContext = context.createPackageContext("com.android.systemui",
					Context.CONTEXT_IGNORE_SECURITY
							| Context.CONTEXT_INCLUDE_CODE
							| Context.CONTEXT_RESTRICTED);
		} catch (PackageManager.NameNotFoundException ex) {
			sysUiContext = context;
		}
		this.context = new ServiceStubContext(sysUiContext);
		try {
			appInfo = context.getPackageManager().getApplicationInfo(
					"com.android.systemui", PackageManager.GET_META_DATA);
			systemUiIsSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
			if (systemUiIsSystemApp)
				systemUiSourceDir = appInfo.sourceDir;
		} catch (PackageManager.NameNotFoundException ex) {
		}
		
		try {
			systemUiClassLoader = new PathClassLoader(this.systemUiSourceDir,
					ClassLoader.getSystemClassLoader());
		} catch (Throwable ex) {
		}
	}

	public final int resolveSignalLevel(SignalStrength signalStrength, ServiceState serviceState) {
		
		// StatusBarPolicy is tried first, then NetworkController. A loaded class is cached and
		// reused; the load is retried on later calls only while both are missing.
		if (systemUiClassLoader != null && policyClass == null) {
			try {
				policyClass = Class.forName(
						"com.android.systemui.statusbar.policy.StatusBarPolicy",
						true, systemUiClassLoader);
			} catch (ClassNotFoundException cnfex) {
			} catch (Throwable error) {
			}
			if (policyClass == null)
				try {
					policyClass = Class
							.forName(
									"com.android.systemui.statusbar.policy.NetworkController",
									true, systemUiClassLoader);
				} catch (ClassNotFoundException cnfex) {
				} catch (Throwable error) {
				}
		}

		// The StatusBarPolicy instance is built once through its public (Context) constructor and
		// kept in policyInstance.
		if (policyClass != null) {
			try {
				if (policyClass != null
						&& policyInstance == null
						&& "StatusBarPolicy"
								.equals(policyClass.getSimpleName())) {
					Constructor constructor = policyClass
							.getConstructor(new Class[] { Context.class });
					if (constructor != null) {
						constructor.setAccessible(true);
						policyInstance = constructor.newInstance(context);
					}
				}
			} catch (Throwable ex) {
			}

			// The mock battery stats are installed before the update call runs; patchBatteryStats
			// does nothing once batteryStatsPatched is set.
			try {
				if (policyInstance != null) {
					patchBatteryStats(policyInstance);
				}
			} catch (Throwable ex) {
			}

			int returnValue = Integer.MAX_VALUE;
			try {
				if (policyInstance != null && "StatusBarPolicy".equals(policyInstance.getClass().getSimpleName())) {
					Field signalStrengthField = policyClass.getDeclaredField("mSignalStrength");
					Field serviceStateField = policyClass.getDeclaredField("mServiceState");
					Field wimaxSignalLevelField = null;
					try {
						wimaxSignalLevelField = policyClass.getDeclaredField("mLastWimaxSignalLevel");
					} catch (Throwable ex) {
					}
					if (wimaxSignalLevelField == null) {
						try {
							wimaxSignalLevelField = policyClass.getDeclaredField("mWimaxSignal");
						} catch (Throwable ex) {
						}
					}
					// getDeclaredField and getDeclaredMethod throw for missing members, so an
					// absent field or method exits through the catch with returnValue still
					// Integer.MAX_VALUE.
					Method updateSignalStrengthMethod = policyClass.getDeclaredMethod("updateSignalStrength");
					if (policyInstance == null || signalStrengthField == null || serviceStateField == null || updateSignalStrengthMethod == null) 
						returnValue = Integer.MAX_VALUE;
					else {
						signalStrengthField.setAccessible(true);
						serviceStateField.setAccessible(true);
						updateSignalStrengthMethod.setAccessible(true);
						if (wimaxSignalLevelField != null)
							wimaxSignalLevelField.setAccessible(true);
						// Both fields must be written before the update runs, since the update
						// reads them.
						signalStrengthField.set(policyInstance, signalStrength);
						serviceStateField.set(policyInstance, serviceState);
						updateSignalStrengthMethod.invoke(policyInstance);
						if (wimaxSignalLevelField != null)
							try {
								// The WiMAX field is read first. When it is absent, not an
								// Integer, or holds zero or less, the level is recovered from the
								// current icon id instead.
								returnValue = (Integer) wimaxSignalLevelField.get(policyInstance);
							} catch (ClassCastException error) {
								returnValue = Integer.MAX_VALUE;
							}
						else
							returnValue = Integer.MAX_VALUE;
						if (returnValue == Integer.MAX_VALUE
								|| returnValue <= 0) {
							returnValue = findIconLevel(policyInstance);
						}
					}
				} else {
					returnValue = Integer.MAX_VALUE;
				}
			} catch (Throwable ex) {
			}

			try {
				if (policyInstance != null) {
					patchBatteryStats(policyInstance);
				}
			} catch (Throwable ex) {
			}

			// Only reached with a new instance when the loaded class is NetworkController. After
			// the StatusBarPolicy branch, the instance's simple name does not match, so the next
			// block is skipped and returnValue is kept.
			try {
				if (policyClass != null && policyInstance == null
						&& "NetworkController".equals(policyClass.getSimpleName())) {
					Constructor constructor = policyClass.getConstructor(new Class[] { Context.class });
					if (constructor != null) {
						constructor.setAccessible(true);
						policyInstance = constructor.newInstance(context);
					}
				}
			} catch (Throwable ex) {
			}
			try {
				if (policyInstance != null && "NetworkController".equals(policyInstance.getClass().getSimpleName())) {
					Field signalStrengthField = policyClass.getDeclaredField("mSignalStrength");
					Field serviceStateField = policyClass.getDeclaredField("mServiceState");
					Field lastSignalLevelField = policyClass.getDeclaredField("mLastSignalLevel");
					Field wimaxSignalField = null;
					try {
						wimaxSignalField = policyClass.getDeclaredField("mWimaxSignal");
					} catch (Throwable ex) {
					}
					Method updateSignalStrengthMethod = policyClass.getDeclaredMethod("updateTelephonySignalStrength");
					if (policyInstance != null
							&& signalStrengthField != null
							&& lastSignalLevelField != null
							&& serviceStateField != null
							&& updateSignalStrengthMethod != null) {
						signalStrengthField.setAccessible(true);
						serviceStateField.setAccessible(true);
						lastSignalLevelField.setAccessible(true);
						updateSignalStrengthMethod.setAccessible(true);
						if (wimaxSignalField != null)
							wimaxSignalField.setAccessible(true);
						signalStrengthField.set(policyInstance, signalStrength);
						serviceStateField.set(policyInstance, serviceState);
						updateSignalStrengthMethod.invoke(policyInstance);
						if (wimaxSignalField != null) {
							try {
								returnValue = (Integer) wimaxSignalField.get(policyInstance);
							} catch (ClassCastException error) {
							}
						}
						// Fallback order: WiMAX signal, then mLastSignalLevel, then the icon
						// lookup. For example, WiMAX 0 and last level 3 return 3. A negative last
						// level is kept, because the second check tests only Integer.MAX_VALUE and
						// 0.
						if (returnValue == Integer.MAX_VALUE || returnValue <= 0)
							returnValue = (Integer) lastSignalLevelField.get(policyInstance);
						if (returnValue == Integer.MAX_VALUE || returnValue == 0)
							returnValue = findIconLevel(policyInstance);
					}
				}
			} catch (Throwable ex) {
			}
			// On Honeycomb and later, the cached instance's listeners are removed after each call.
			// The instance itself stays cached and is reused on the next call.
			if (policyInstance != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				unregisterListeners();
			return returnValue;
		}

		return Integer.MAX_VALUE;
	}

	// Sets mBatteryStats to a mock. If that field is missing or cannot be set, it scans all
	// declared fields for ones typed IBatteryStats. batteryStatsPatched becomes true once either
	// path succeeds, and while neither has succeeded, later calls retry.
	private final void patchBatteryStats(Object policyInstance) {
		if (!batteryStatsPatched) {
			boolean success = true;
			try {
				Field batteryStatsField = policyInstance.getClass()
						.getDeclaredField("mBatteryStats");
				if (batteryStatsField != null) {
					batteryStatsField.setAccessible(true);
					batteryStatsField.set(policyInstance,
							new MockBatteryStats());
				} else
					success = false;
			} catch (Throwable ex) {
				success = false;
			}
			try {
				if (success)
					batteryStatsPatched = true;
			} catch (Throwable ex) {
			}
			if (!success) {
				try {
					Field[] fields = policyInstance.getClass()
							.getDeclaredFields();
					for (Field field : fields) {
						try {
							field.setAccessible(true);
							Class fieldClass = field.getType();
							if (IBatteryStats.class.equals(fieldClass)) {
								field.set(policyInstance,
										new MockBatteryStats());
								batteryStatsPatched = true;
							}
						} catch (Throwable ex) {
						}
					}
				} catch (Throwable error) {
				}
			}
		}
	}

	// Reads mPhoneSignalIconId and searches each int[][] table named in SIGNAL_FIELD_NAMES. The
	// column index where the id appears is the level: if a row holds the id at position 3, the
	// result is 3. Returns Integer.MAX_VALUE when the id field is unreadable or no table contains
	// it.
	private final int findIconLevel(Object policyInstance) {
		int returnValue = Integer.MAX_VALUE;
		try {
			Field phoneSignalIconIdField = policyInstance.getClass()
					.getDeclaredField("mPhoneSignalIconId");
			int id = Integer.MAX_VALUE;
			if (phoneSignalIconIdField != null) {
				phoneSignalIconIdField.setAccessible(true);
				id = (Integer) phoneSignalIconIdField.get(policyInstance);
			}
			if (phoneSignalIconIdField == null || id == Integer.MAX_VALUE)
				return returnValue;

			outer: for (String fieldName : SIGNAL_FIELD_NAMES) {
				try {
					Field dataNetField = null;
					// Cached fields are reused. A name missing from the class throws in
					// getDeclaredField, and the inner catch skips to the next name.
					if (fieldCache.containsKey(fieldName)) {
						dataNetField = fieldCache.get(fieldName);
					} else {
						dataNetField = policyInstance.getClass()
								.getDeclaredField(fieldName);
					}

					if (dataNetField != null) {
						dataNetField.setAccessible(true);
						fieldCache.put(fieldName, dataNetField);
						// Fields that are not int[][] raise ClassCastException and are treated as
						// empty.
						int[][] value = null;
						try {
							value = (int[][]) dataNetField
									.get(policyInstance);
						} catch (ClassCastException error) {
							value = null;
						}
						if (value != null && value.length > 0) {
							for (int i = 0; i < value.length; i++) {
								int[] arr = value[i];
								for (int j = 0; j < arr.length; j++) {
									if (id == arr[j]) {
										returnValue = j;
										break outer;
									}
								}
							}
						}
					}
				} catch (Throwable error) {
				}
			}
			return returnValue;
		} catch (Throwable ex) {
			return returnValue;
		}
	}

	// Does nothing without an instance. Otherwise it stops the instance's phone state listener,
	// unregisters its mIntentReceiver, and finally tries unregistering the instance itself as a
	// receiver. Each step has its own catch, so one missing member does not block the others.
	// Members are looked up on policyClass.
	public final void unregisterListeners() {
		if (policyInstance != null) {
			fieldCache.clear();
			try {
				Field phoneStateListenerField = policyClass.getDeclaredField("mPhoneStateListener");
				if (phoneStateListenerField != null) {
					phoneStateListenerField.setAccessible(true);
					PhoneStateListener listener = (PhoneStateListener) phoneStateListenerField.get(policyInstance);
					TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					if (listener != null) {
						telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
					}
				}
			} catch (Throwable error) {
			}
			try {
				Field receiverField = policyClass.getDeclaredField("mIntentReceiver");
				if (receiverField != null) {
					receiverField.setAccessible(true);
					BroadcastReceiver intentReceiver = (BroadcastReceiver) receiverField.get(policyInstance);
					if (intentReceiver != null)
						context.unregisterReceiver(intentReceiver);
				}
			} catch (Throwable error) {
			}
			try {
				context.unregisterReceiver((BroadcastReceiver) policyInstance);
			} catch (Throwable error) {
			}
		}
	}

	// Context wrapper that stubs two services. For the notification service, the manager's
	// sService field is set to MockNotificationManager. For the status bar service name, the
	// manager's mService field is set to MockStatusBarService. Any failure on those two returns
	// null, and other names pass straight through.
	public static final class ServiceStubContext extends ContextWrapper {

		private String cachedServiceName;

		ServiceStubContext(Context context) {
			super(context);
		}

		@Override
		public final Object getSystemService(String name) {
			Object retVal = null;
			if (Context.NOTIFICATION_SERVICE.equals(name)) {
				try {
					retVal = super.getSystemService(name);
					if (retVal != null) {
						Field notificationManagerField = retVal.getClass().getDeclaredField("sService");
						if (notificationManagerField != null) {
							notificationManagerField.setAccessible(true);
							notificationManagerField.set(retVal, new MockNotificationManager());
						} else
							retVal = null;
					} else
						retVal = null;
				} catch (Throwable ex) {
					retVal = null;
				}
			} else {
				// The status bar service name is cached after the first non-null lookup; a null
				// result is retried on each call.
				if (this.cachedServiceName == null)
					this.cachedServiceName = StatusBarView
							.getStatusBarServiceName(this);
				if (this.cachedServiceName != null
						&& this.cachedServiceName.equals(name)) {
					try {
						retVal = super.getSystemService(name);
						if (retVal != null) {
							Field statusBarManagerField = retVal.getClass()
									.getDeclaredField("mService");
							if (statusBarManagerField != null) {
								statusBarManagerField.setAccessible(true);
								statusBarManagerField.set(retVal, new MockStatusBarService());
							} else
								retVal = null;
						} else
							retVal = null;
					} catch (Throwable ex) {
						retVal = null;
					}
				} else {
					retVal = super.getSystemService(name);
				}
			}
			return retVal;
		}
	}
}
