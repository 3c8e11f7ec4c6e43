/*
 * Runs a two-step card flow against a SOAP web service: it asks the server for keys, hands them
 * with the entered mobile number, amount and stored coordinates to the Hostnew activity, then
 * reports whatever Hostnew returns back to the server. A second path, started from the onboarding
 * text view, fetches keys for HostActivity and reports that result the same way. Each server call
 * builds an MRREQ XML string, passes it through soapRequestdata, posts it with AndroidNetworking
 * and cuts the JSON MRRESP object out of the reply. The fields refno and requestpera carry state
 * from a launch to its later update call, and coordinates read by each launch live in
 * ResponseString, filled by getLocation_2 and onLocationChanged.
 */
package com.oblebex

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import com.norvalia.BeansLib.ResponseString
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.dmgdesignuk.locationutils.easylocationutility.EasyLocationUtility
import com.finopaytech.finosdk.helpers.FinoApplication
import com.google.android.material.textfield.TextInputLayout
import com.paysprint.onboardinglib.activities.HostActivity
import com.service.finopayment.Hostnew
import com.somesh.permissionmadeeasy.helper.PermissionHelper

import org.json.JSONObject

/**
 * The activity is its own LocationListener, so the updates registered in getLocation_2 arrive at
 * its onLocationChanged overrides, and onDestroy unregisters it. Its fields hold the state that
 * links a server reply, the activity launched from it and the update call sent after that activity
 * returns.
 */
class PaySprintMATM : BaseActivity(), LocationListener {

    /**
     * Request code of the Bluetooth enable prompt launched from Submit; onActivityResult has a
     * branch for this value.
     */
    private var REQUEST_ENABLE_BT = 0
    private var REQUEST_DISCOVERABLE_BT = 0

    var backarrow: ImageView? = null
    var permissionHelper: PermissionHelper? = null
    var img_arrow: ImageView? = null
    /**
     * Set from REQID in setnatmrespons or from REFNO in setsuccesmrespons, and echoed as REFNO in
     * the PSMTU and PSAMOU update requests.
     */
    var refno: String? = null
    /**
     * Holds the JWTKEY value from the PSMP reply; setParamaters passes it to Hostnew as apiKey.
     */
    var apiid: String? = null
    /**
     * Holds the PID value from the PSMP reply; setParamaters passes it to Hostnew as partnerId.
     */
    var parentkey: String? = null
    var locationUtility: EasyLocationUtility? = null
    /**
     * Request code used to launch Hostnew; a result with this code triggers the PSMTU transaction
     * update.
     */
    var MATM_REQUEST_CODE = 9991
    /**
     * Starts as "14", the value the cash radio option sets, while the other option sets "13". It
     * is sent as MT in both PSMP and PSMTU, and setParamaters uses it to pick the transactionType
     * and amount extras.
     */
    var trntype: String? = "14"
    var typeput = ""
    /**
     * JSON text of the extras most recently sent to Hostnew or HostActivity, rebuilt on each
     * launch and sent unchanged by whichever update request runs next.
     */
    var requestpera: String? = ""
    /**
     * JSON text of the extras Hostnew returned, or an empty string when it returned none; sent as
     * RES in the PSMTU request.
     */
    var respera: String? = ""
    /**
     * onActivityResult answers a result with this code only with an error toast.
     */
    private val RD_SERVICE_CAPTURE = 7000
    var RDCI: String? = ""
    /**
     * onActivityResult answers a result with this code only with an error toast.
     */
    private val RD_SERVICE_INFO = 7006

    var txtAmount: EditText? = null
    var txtamt: TextInputLayout? = null
    var btnSubmit: Button? = null
    var edtmobno: EditText? = null
    var radiogroup: RadioGroup? = null
    var edtremarks: EditText? = null
    var rbcash: RadioButton? = null
    var rbbal: RadioButton? = null
    var tvmemberonboard : TextView? = null

    // flag for GPS status
    var isGPSEnabled = false

    // flag for network status
    var isNetworkEnabled = false

    // whether a location can be obtained
    var canGetLocation = false
    /**
     * Last location read in getLocation_2. Because the field persists, a location found by the
     * network provider on an earlier call makes later calls skip the GPS provider.
     */
    var location: Location? = null
    var latitude = 0.0
    var longitude = 0.0
    /**
     * Filled from Location.accuracy in getLocation_2 and stored through ResponseString.setAccurcy;
     * onLocationChanged does not update it.
     */
    var accurcy = 0.0 // accuracy

    /**
     * Assigned in onCreate before any click can reach setsuccesmrespons, which passes the same
     * list to hasPermissions.
     */
    private lateinit var PERMISSIONS: Array<String>
    val PERMISSION_ALL = 1

    // The minimum distance to change Updates in meters
    private val MIN_DISTANCE_CHANGE_FOR_UPDATES = 10f // 10 meters

    // The minimum time between updates in milliseconds
    private val MIN_TIME_BW_UPDATES = 1000L * 60 * 1 // 1 minute
    var provider: String? = null

    // Declaring a Location Manager
    protected var locationManager: LocationManager? = null

    /**
     * Only delegates to the superclass, so the base context is used as given.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
    }

    /**
     * Binds views only after setContentView, because each findViewById below needs the inflated
     * layout. Permissions and the location lookup start before the listeners are attached, so
     * coordinates may already be stored by the time Submit is pressed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_psmatm)


        val actionBar = supportActionBar
        // The double bang on the next line throws when the theme provides no action bar, whatever
        // the assert does.
        assert(actionBar != null)
        actionBar!!.setBackgroundDrawable(ColorDrawable(this.resources.getColor(R.color.statusBarColor)))
        val text = this.resources.getString(R.string.microatm)
        // The title is wrapped in an HTML font tag so that Html.fromHtml renders it in white on
        // the status-bar colour set above.
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>$text</font>"))


        // setParamaters calls FinoApplication.init again right before it launches Hostnew.
        FinoApplication.init(this@PaySprintMATM)
         locationUtility = EasyLocationUtility(this@PaySprintMATM);
        PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.NEARBY_WIFI_DEVICES,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        );

        // When hasPermissions reports false, the whole list is requested at once under
        // PERMISSION_ALL, not only the missing entries.
        if (!hasPermissions(this@PaySprintMATM, *PERMISSIONS)) {
            ActivityCompat.requestPermissions(this@PaySprintMATM, PERMISSIONS, PERMISSION_ALL)
        }

        // The nested checks mean a location is fetched only when both stored coordinates are
        // empty. For example, a stored latitude of "12.9" with an empty longitude skips the lookup
        // entirely.
        if (ResponseString.getLatitude().isEmpty())
            if (ResponseString.getLongitude().isEmpty()) {

                val locationPermissions =
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )

                // Without location permission the code only asks for it under request code 1.
                // getLocation_2 runs only when both location permissions are already held.
                if (!hasPermissions(this@PaySprintMATM, *locationPermissions)) {
                    ActivityCompat.requestPermissions(this@PaySprintMATM, locationPermissions, 1)
                } else {
                    getLocation_2()
                }

            }



        txtAmount = findViewById(R.id.edt_amt)
        txtamt = findViewById(R.id.txtamt)
        btnSubmit = findViewById(R.id.btn_submint)
        edtmobno = findViewById(R.id.edt_mob)
        edtremarks = findViewById(R.id.edt_remarks)



        radiogroup = findViewById(R.id.radiogroup)
        rbcash = findViewById(R.id.rb_cash)
        rbbal = findViewById(R.id.rb_bal)
        tvmemberonboard = findViewById(R.id.tvmemonboard)

        // Despite its name, this checks coarse location, fine location and INTERNET, and requests
        // all three under code 200 when any one is missing.
        isStoragePermissionGranted()

        // Keeps trntype and the amount field in step with the selected option. Choosing the option
        // bound to rb_bal writes "0" into the hidden amount, so the PSMP request then carries AMT
        // 0 and the empty-amount check on Submit is never hit.
        radiogroup!!.setOnCheckedChangeListener { _, _ ->

            if (rbcash!!.isChecked()) {
                rbcash!!.setTextColor(Color.parseColor("#0D47A1"))
                rbbal!!.setTextColor(Color.BLACK)
                trntype = "14"
                txtAmount!!.visibility = View.VISIBLE
                txtamt!!.visibility = View.VISIBLE
            }
            if (rbbal!!.isChecked()) {
                rbbal!!.setTextColor(Color.parseColor("#0D47A1"))
                rbcash!!.setTextColor(Color.BLACK)
                trntype = "13"
                txtAmount!!.setText("0")
                txtAmount!!.setVisibility(View.GONE)
                txtamt!!.setVisibility(View.GONE)
            }

        }


        // Starts the onboarding path, which is independent of the transaction fields above.
        tvmemberonboard!!.setOnClickListener{
            GetMemberOnboardpera()
        }

        // Submit runs its checks in order, Bluetooth, stored location, amount for type "14", then
        // customer mobile, and posts PSMP only when the last three pass.
        btnSubmit!!.setOnClickListener(View.OnClickListener {

            // If BLUETOOTH_CONNECT is not granted, the handler returns without showing the prompt.
            // Otherwise the prompt is launched and the handler carries on to the checks below, so
            // the request can still be sent while the prompt is open.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                Toast.makeText(this, "Please enable bluethooth", Toast.LENGTH_LONG).show()
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED)
                {
                    return@OnClickListener
                }
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
            }


            // Submit is blocked only when both coordinates are empty. It then tries to fetch a
            // location and returns, so the user has to press again once coordinates are stored.
            if (ResponseString.getLatitude().isEmpty())
                if (ResponseString.getLongitude().isEmpty()) {
                    val locationPermissions =
                        arrayOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )

                    if (!hasPermissions(this@PaySprintMATM, *locationPermissions)) {
                        ActivityCompat.requestPermissions(this@PaySprintMATM, locationPermissions, 1)
                    } else {
                        getLocation_2()
                    }
                    return@OnClickListener
                }


            // The amount is required only for type "14". For "13" the radio listener has already
            // put "0" in the field.
            if (trntype == "14") {
                if (txtAmount!!.getText().toString() == "") {
                    Toast.makeText(
                        applicationContext,
                        resources.getString(R.string.plsenteramnt),
                        Toast.LENGTH_SHORT
                    ).show()
                    return@OnClickListener
                }

            }
            if (edtmobno!!.getText().isEmpty()) {
                Toast.makeText(
                    applicationContext,
                    resources.getString(R.string.plsentercustmobileno),
                    Toast.LENGTH_SHORT
                ).show()
                return@OnClickListener
            }

            // Values are concatenated into the XML as typed. For type "13" with mobile 9876543210
            // the body carries <MT>13</MT><CUMOBNO>9876543210</CUMOBNO><AMT>0</AMT> between the
            // agent's trimmed mobile number and SMS password tags.
            val requestheader =
                ("<MRREQ>" + "<REQTYPE>PSMP</REQTYPE>" + "<MOBILENO>" + ResponseString.getMobno().trim() + "</MOBILENO>" +
                        "<SMSPWD>" + ResponseString.getSmspwd().trim() + "</SMSPWD>" + "<MT>" + trntype + "</MT>" + "<CUMOBNO>" + edtmobno!!.getText() + "</CUMOBNO>"
                        + "<AMT>" + txtAmount!!.getText() + "</AMT>" + "</MRREQ>")

            // The XML and the method name PSMATM_Parameters go to soapRequestdata, and its string
            // result is posted as the raw request body.
            val soapReqData = soapRequestdata(requestheader, "PSMATM_Parameters")

            AndroidNetworking.post("https://www.service-host.example/mRechargeWSA/OtherService.asmx")
                .setContentType("application/soap+xml")
                .addByteBody(soapReqData.toByteArray())
                .setTag("PSMATM_Parameters")
                .setPriority(Priority.HIGH)
                .build()
                .getAsString(object :
                    StringRequestListener {
                    override fun onResponse(response: String) {
                        // An empty reply is ignored: no toast is shown and closeProgressDialog is
                        // not called on this path.
                        if (response.length > 0) {
                            try {
                                // Keeps the text from the first "{" to the last "}" so that a JSON
                                // object wrapped in SOAP markup, for example
                                // <Result>{"MRRESP":{...}}</Result>, becomes just the object. If
                                // the reply has no "{", indexOf returns -1 and substring throws,
                                // which lands in the catch and shows the generic error toast.
                                val respgetstring = response.substring(
                                    response.indexOf("{"),
                                    response.lastIndexOf("}") + 1
                                )

                                val jobj = JSONObject(respgetstring)
                                val jobjtop = jobj.getJSONObject("MRRESP")
                                // The MRRESP object is handled before the progress dialog is
                                // closed; setnatmrespons catches its own exceptions, so
                                // closeProgressDialog is still reached.
                                setnatmrespons(jobjtop)
                                closeProgressDialog()

                            } catch (e: Exception) {
                                closeProgressDialog()
                                e.printStackTrace()
                                BaseActivity.toastValidationMessage(
                                    this@PaySprintMATM,
                                    this@PaySprintMATM.resources.getString(R.string.error_occured),
                                    R.drawable.error
                                )
                            }
                        }
                    }

                    override fun onError(error: ANError) {
                        // A non-zero errorCode means the server answered with an error status, and
                        // only then are the code, body and detail logged. A connection-level
                        // failure has code 0 and skips the log, but both cases close the dialog
                        // and toast.
                        if (error.errorCode != 0) {
                            // received ANError from server
                            Log.d(
                                "PayUMoneySDK Sample",
                                error.errorCode.toString() + "-" + error.errorBody + "-" + error.errorDetail
                            )
                        }
                        closeProgressDialog()
                        BaseActivity.toastValidationMessage(
                            this@PaySprintMATM,
                            this@PaySprintMATM.resources.getString(R.string.error_occured),
                            R.drawable.error
                        )
                    }
                })
        })
    }


    /**
     * Sends only the agent's credentials as a PSAMO request. On a reply, setsuccesmrespons decides
     * whether HostActivity is launched.
     */
    private fun GetMemberOnboardpera() {

        val requestheader =
            ("<MRREQ><REQTYPE>PSAMO</REQTYPE><MOBILENO>" + ResponseString.getMobno().trim() +
                    "</MOBILENO><SMSPWD>" + ResponseString.getSmspwd().trim() + "</SMSPWD></MRREQ>")

        val soapReqData = soapRequestdata(requestheader, "PSAadharpay_MemberOnboard")

        AndroidNetworking.post("https://www.service-host.example/mRechargeWSA/Otherservice.asmx")
            .setContentType("application/soap+xml")
            .addByteBody(soapReqData.toByteArray())
            .setTag("PSAadharpay_MemberOnboard")
            .setPriority(Priority.HIGH)
            .build()
            .getAsString(object :
                StringRequestListener {
                override fun onResponse(response: String) {
                    if (response.length > 0) {
                        try {
                            val respgetstring = response.substring(
                                response.indexOf("{"),
                                response.lastIndexOf("}") + 1
                            )

                            val jobj = JSONObject(respgetstring)
                            val jobjtop = jobj.getJSONObject("MRRESP")
                            setsuccesmrespons(jobjtop)
                            closeProgressDialog()

                        } catch (e: Exception) {
                            closeProgressDialog()
                            e.printStackTrace()
                            toastValidationMessage(
                                this@PaySprintMATM,
                                this@PaySprintMATM.resources.getString(R.string.error_occured),
                                R.drawable.error
                            )
                        }
                    }
                }

                override fun onError(error: ANError) {
                    if (error.errorCode != 0) {
                        // received ANError from server
                        Log.d(
                            "PayUMoneySDK Sample",
                            error.errorCode.toString() + "-" + error.errorBody + "-" + error.errorDetail
                        )
                    }
                    closeProgressDialog()
                    toastValidationMessage(
                        this@PaySprintMATM,
                        this@PaySprintMATM.resources.getString(R.string.error_occured),
                        R.drawable.error
                    )
                }
            })
    }


    /**
     * STCODE 0 means STMSG is an object holding REQID, PID and JWTKEY. Any other code means STMSG
     * is a plain string that is shown as the error. A missing key or a wrong type is only printed,
     * with no toast.
     */
    internal fun setnatmrespons(jobj: JSONObject) {
        val stcode: Int
        try {
            stcode = jobj.getInt("STCODE")

            if (stcode == 0) {
                val stmsg = jobj.getJSONObject("STMSG")
                refno = stmsg.getString("REQID")
                parentkey = stmsg.getString("PID")
                apiid = stmsg.getString("JWTKEY")
                // Runs only after refno, parentkey and apiid are assigned, because setParamaters
                // reads all three into the Hostnew extras.
                setParamaters()

            } else {
                toastValidationMessage(
                    this@PaySprintMATM,
                    jobj.getString("STMSG"),
                    R.drawable.error
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Builds the Hostnew launch intent from the fields set by setnatmrespons, the on-screen inputs
     * and ResponseString, starts it, then serialises the same extras into requestpera for the
     * later PSMTU update.
     */
    private fun setParamaters() {

        FinoApplication.init(this@PaySprintMATM)

        val intent = Intent(this@PaySprintMATM, Hostnew::class.java)
        intent.putExtra("partnerId", parentkey)
        intent.putExtra("apiKey", apiid)
        intent.putExtra("merchantCode", ResponseString.getMemberCode())
        // "14" sends ATMCW with the typed amount. Any other type sends ATMBE with amount "0",
        // whatever the field holds.
        if (trntype == "14") {
            intent.putExtra("transactionType", "ATMCW")
            intent.putExtra("amount", txtAmount!!.getText().toString())
        } else {
            intent.putExtra("transactionType", "ATMBE")
            intent.putExtra("amount", "0")
        }

        intent.putExtra("remarks", edtremarks!!.getText().toString())
        intent.putExtra("mobileNumber", edtmobno!!.getText().toString())
        intent.putExtra("referenceNumber", refno)

        intent.putExtra("latitude",
            ResponseString.getLatitude()
        )
        intent.putExtra("longitude",
            ResponseString.getLongitude()
        )
        intent.putExtra("subMerchantId", ResponseString.getMemberCode())
        intent.putExtra("deviceManufacturerId", "3")

        // The launch is asynchronous, so the extras read below are exactly the ones just attached;
        // the result comes back later through onActivityResult with MATM_REQUEST_CODE.
        startActivityForResult(intent, MATM_REQUEST_CODE)

        val data = intent.extras

        val json = JSONObject()
        val keys = data!!.keySet()
        // A value that JSONObject.put rejects shows a toast for that key, and the loop goes on
        // with the remaining keys.
        for (key in keys) {
            try {
                json.put(key, data.get(key))
            } catch (e: Exception) {
                toastValidationMessage(
                    this@PaySprintMATM,
                    "Data Passing Error",
                    R.drawable.error
                )
                e.printStackTrace()
            }

        }
        requestpera = json.toString()


    }

    /**
     * Asks for Bluetooth with request code 1, unlike Submit, which uses REQUEST_ENABLE_BT. It
     * returns silently when BLUETOOTH_CONNECT is not granted.
     */
    fun  enableBT() {
        // Asks the user to turn Bluetooth on when it is off.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return;
            }
            startActivityForResult(enableBtIntent, 1)
        }
    }

    /**
     * Routes each result by request code: Hostnew results go to the PSMTU update, 999 goes to the
     * onboarding update, the two RD codes and any unmatched code show toasts, and
     * REQUEST_ENABLE_BT does nothing.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == MATM_REQUEST_CODE) {
            // Every result is reported, a failed or cancelled one too, with its result code.
            if (data?.extras != null) {
                val dataagain = data.extras

                val jsonagain = JSONObject()
                // The extras are copied key by key into JSON so that the whole result can be sent
                // as text in the RES tag.
                val keysagain = dataagain!!.keySet()
                for (key in keysagain) {
                    try {
                        jsonagain.put(key, dataagain.get(key))
                    } catch (e: Exception) {
                        toastValidationMessage(
                            this@PaySprintMATM,
                            "Data Passing Error",
                            R.drawable.error
                        )
                        e.printStackTrace()
                    }

                }
                respera = jsonagain.toString()
                // JSONObject.toString escapes "/" as "\/" and a newline as "\n", so a value ending
                // in "<br />" plus a line break appears as the literal text this call removes. For
                // example, "OK<br />" followed by a newline becomes "OK" inside the JSON string.
                respera = respera!!.replace("<br \\/>\\n", "")


                GetTransactionResponese(resultCode)

            } else {
                // With no extras the result code alone is reported, with an empty RES.
                respera = ""
                GetTransactionResponese(resultCode)
            }


        } else if (requestCode == RD_SERVICE_CAPTURE) {
            toastValidationMessage(
                this@PaySprintMATM,
                "Fingerprint capture failed! , please try again",
                R.drawable.error
            )

        } else if (requestCode == RD_SERVICE_INFO) {
            toastValidationMessage(
                this@PaySprintMATM,
                "Service Discovery Failed! , please try again",
                R.drawable.error
            )

        } else if (requestCode == 999) {

            // 999 is the request code setsuccesmrespons uses to launch HostActivity.
            onmerchantonboardResponse(data)

        } else if (requestCode == REQUEST_ENABLE_BT) {
            // The Bluetooth prompt was answered; Submit checks Bluetooth again.
        } else {
            toastValidationMessage(
                this@PaySprintMATM,
                "Something went wrong! , please try again",
                R.drawable.error
            )
        }

    }


    /**
     * Reads status, response and message from the HostActivity result, with false and 0 as
     * defaults. A success toast shows only when status is true, and the server update is sent in
     * either case.
     */
    private fun onmerchantonboardResponse(data: Intent?) {
        if (data != null) {
            val status = data.getBooleanExtra("status", false)
            val responsecode = data.getIntExtra("response", 0)
            val message = data.getStringExtra("message")
            if (status) {
                toastValidationMessage(this, message!!, R.drawable.success)
            }
            UpdateMemberOnboard(status, responsecode, message!!)
        } else {
            // When no result intent came back, the update is still sent, with status false, code 1
            // and the message "Empty Data".
            UpdateMemberOnboard(false, 1, "Empty Data")
        }
    }

    /**
     * Sends the onboarding outcome as PSAMOU. The Boolean is rendered as "true" or "false", so a
     * success with code 0 and message "Done" yields
     * <STATUS>true</STATUS><RC>0</RC><MSG>Done</MSG>, followed by refno and the requestpera JSON
     * from the HostActivity launch.
     */
    private fun UpdateMemberOnboard(status: Boolean, responsecode: Int, message: String) {


        val requestheader =
            ("<MRREQ><REQTYPE>PSAMOU</REQTYPE><MOBILENO>" + ResponseString.getMobno().trim() +
                    "</MOBILENO><SMSPWD>" + ResponseString.getSmspwd().trim() +
                    "</SMSPWD><STATUS>" + status + "</STATUS><RC>" + responsecode + "</RC><MSG>" + message + "</MSG><REFNO>" + refno + "</REFNO><REQUEST>" + requestpera + "</REQUEST></MRREQ>")


        val soapReqData = soapRequestdata(requestheader, "PSAadharpay_MemberOnboardUpdate")


        AndroidNetworking.post("https://www.service-host.example/mRechargeWSA/Otherservice.asmx")
            .setContentType("application/soap+xml")
            .addByteBody(soapReqData.toByteArray())
            .setTag("PSAadharpay_MemberOnboardUpdate")
            .setPriority(Priority.HIGH)
            .build()
            .getAsString(object :
                StringRequestListener {
                override fun onResponse(response: String) {
                    if (response.length > 0) {
                        try {
                            val respgetstring = response.substring(
                                response.indexOf("{"),
                                response.lastIndexOf("}") + 1
                            )

                            val jobj = JSONObject(respgetstring)
                            val jobjtop = jobj.getJSONObject("MRRESP")
                            setUpdateMemberOnboardResponse(jobjtop)
                            closeProgressDialog()

                        } catch (e: Exception) {
                            closeProgressDialog()
                            e.printStackTrace()
                            toastValidationMessage(
                                this@PaySprintMATM,
                                this@PaySprintMATM.resources.getString(R.string.error_occured),
                                R.drawable.error
                            )
                        }
                    }
                }

                override fun onError(error: ANError) {
                    if (error.errorCode != 0) {
                        Log.d(
                            "PayUMoneySDK Sample",
                            error.errorCode.toString() + "-" + error.errorBody + "-" + error.errorDetail

                        )

                    }
                    closeProgressDialog()
                    toastValidationMessage(
                        this@PaySprintMATM,
                        this@PaySprintMATM.resources.getString(R.string.error_occured),
                        R.drawable.error
                    )
                }
            })
    }

    /**
     * Shows STMSG for both the PSAMOU and PSMTU replies: a plain long toast when STCODE is 0, the
     * error toast otherwise. A parse failure is only printed.
     */
    private fun setUpdateMemberOnboardResponse(jobjtop: JSONObject) {
        val stcode: Int
        try {
            stcode = jobjtop.getInt("STCODE")

            if (stcode == 0) {
                Toast.makeText(this, jobjtop.getString("STMSG"), Toast.LENGTH_LONG).show()
            } else {
                toastValidationMessage(
                    this@PaySprintMATM,
                    jobjtop.getString("STMSG"),
                    R.drawable.error
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Reports a Hostnew result as PSMTU. The RC tag holds the activity result code, so a result
     * sent with Activity.RESULT_OK arrives as <RC>-1</RC> and a back-out with RESULT_CANCELED as
     * <RC>0</RC>. It also carries trntype, respera, refno and requestpera from the launch.
     */
    private fun GetTransactionResponese(resultCode: Int) {

        val requestheader =
            ("<MRREQ>" + "<REQTYPE>PSMTU</REQTYPE>" + "<MOBILENO>" + ResponseString.getMobno().trim() + "</MOBILENO>" +
                    "<SMSPWD>" + ResponseString.getSmspwd().trim() + "</SMSPWD>" + "<MT>" + trntype + "</MT>" + "<RC>" + resultCode + "</RC>"
                    + "<RES>" + respera + "</RES>" + "<REFNO>" + refno + "</REFNO>" + "<REQ>" + requestpera + "</REQ>" + "</MRREQ>")

        val soapReqData = soapRequestdata(requestheader, "PSMATM_TransactionUpdate")


        AndroidNetworking.post("https://www.service-host.example/mRechargeWSA/OtherService.asmx")
            .setContentType("application/soap+xml")
            .addByteBody(soapReqData.toByteArray())
            .setTag("PSMATM_TransactionUpdate")
            .setPriority(Priority.HIGH)
            .build()
            .getAsString(object :
                StringRequestListener {
                override fun onResponse(response: String) {
                    if (response.length > 0) {
                        try {
                            val respgetstring = response.substring(
                                response.indexOf("{"),
                                response.lastIndexOf("}") + 1
                            )

                            val jobj = JSONObject(respgetstring)
                            val jobjtop = jobj.getJSONObject("MRRESP")
                            // The reply has the same STCODE and STMSG shape, so the
                            // onboarding-update handler is reused to show the message.
                            setUpdateMemberOnboardResponse(jobjtop)
                            closeProgressDialog()

                        } catch (e: Exception) {
                            closeProgressDialog()
                            e.printStackTrace()
                            toastValidationMessage(
                                this@PaySprintMATM,
                                this@PaySprintMATM.resources.getString(R.string.error_occured),
                                R.drawable.error
                            )
                        }
                    }
                }

                override fun onError(error: ANError) {
                    if (error.errorCode != 0) {
                        // received ANError from server
                        Log.d(
                            "PayUMoneySDK Sample",
                            error.errorCode.toString() + "-" + error.errorBody + "-" + error.errorDetail

                        )
                    }
                    closeProgressDialog()
                    toastValidationMessage(
                        this@PaySprintMATM,
                        this@PaySprintMATM.resources.getString(R.string.error_occured),
                        R.drawable.error
                    )
                }
            })

    }

    /**
     * On STCODE 0 it launches HostActivity with the PID and JWTKEY from STMSG plus the agent
     * details stored in ResponseString, then saves the launch extras to requestpera for the PSAMOU
     * update.
     */
    private fun setsuccesmrespons(jobj: JSONObject) {

        try {
            val stcode = jobj.getInt("STCODE")

            if (stcode == 0) {
                // If either coordinate is missing and every permission in PERMISSIONS is held, it
                // fetches a location and returns without launching, so the user must tap again. If
                // any permission is missing, it falls through and launches with the empty
                // coordinates.
                if (ResponseString.getLatitude() == "" || ResponseString.getLongitude() == "") {
                    if (hasPermissions(this@PaySprintMATM, *PERMISSIONS)) {
                        getLocation_2()
                        return
                    }
                }
                val stmsg = jobj.getJSONObject("STMSG")
                // Onboarding takes its reference from REFNO, whereas the transaction path uses
                // REQID.
                refno = stmsg.getString("REFNO")

                val i = Intent(this, HostActivity::class.java)
                i.putExtra("pId", stmsg.getString("PID"))
                i.putExtra("pApiKey", stmsg.getString("JWTKEY"))
                i.putExtra("mCode", ResponseString.getMemberCode())
                i.putExtra("mobile", ResponseString.getMobno())
                i.putExtra("lat", ResponseString.getLatitude())
                i.putExtra("lng", ResponseString.getLongitude())
                i.putExtra("firm", ResponseString.getFirm())
                i.putExtra("email", ResponseString.getCUemail())
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivityForResult(i, 999)

                // Reading the intent right after the asynchronous launch yields the extras that
                // were just sent.
                val data = i.extras

                val json = JSONObject()
                val keys = data!!.keySet()
                for (key in keys) {
                    try {
                        json.put(key, data.get(key))
                    } catch (e: Exception) {
                        toastValidationMessage(
                            this@PaySprintMATM,
                            "Data Passing Error",
                            R.drawable.error
                        )
                        e.printStackTrace()
                    }

                }
                requestpera = json.toString()


            } else {
                toastValidationMessage(
                    this@PaySprintMATM,
                    jobj.getString("STMSG"),
                    R.drawable.error
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Only on Android 6.0 and later are permissions checked at run time, so on older versions this
     * does nothing.
     */
    private fun isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
            ) {
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.INTERNET
                    ), 200
                )
            }
        }
    }


    @SuppressLint("MissingPermission")
    fun getLocation_2() {
        try {
            locationManager =
                getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // getting GPS status
            isGPSEnabled =
                locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)

            // getting network status
            isNetworkEnabled =
                locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // GPS being off only shows the settings dialog; the network provider is not consulted
            // then, even if it is enabled.
            if (!isGPSEnabled) {
                // gps provider is not enabled
                showSettingsAlert()
            } else {
                this.canGetLocation = true
                if (isNetworkEnabled) {
                    // Returns before any registration when neither fine nor coarse location is
                    // granted.
                    if (ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        return
                    }
                    locationManager!!.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this
                    )
                    Log.d("Network", "Network")
                    if (locationManager != null) {
                        // getLastKnownLocation may return null when the provider has no cached
                        // fix, and then nothing is stored here.
                        location = locationManager!!.getLastKnownLocation(
                            LocationManager.NETWORK_PROVIDER
                        )
                        if (location != null) {
                            latitude = location!!.latitude
                            longitude = location!!.longitude
                            accurcy = location!!.accuracy.toDouble()


                            // Storing the values in ResponseString is what lets Submit and both
                            // launch methods read them later.
                            ResponseString.setLongitude(longitude.toString())
                            ResponseString.setLatitude(latitude.toString())
                            ResponseString.setAccurcy(accurcy.toString())
                        }
                    }

                }
                if (isGPSEnabled) {
                    // GPS is tried only when location is still null, whether because the network
                    // provider was off, gave no fix, or no earlier call had set the field.
                    if (location == null) {
                        locationManager!!.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this
                        )
                        Log.d("GPS Enabled", "GPS Enabled")
                        if (locationManager != null) {
                            location = locationManager!!.getLastKnownLocation(
                                LocationManager.GPS_PROVIDER
                            )
                            if (location != null) {
                                latitude = location!!.latitude
                                longitude = location!!.longitude
                                 accurcy = location!!.accuracy.toDouble()
                                ResponseString.setLongitude(longitude.toString())
                                ResponseString.setLatitude(latitude.toString())
                                ResponseString.setAccurcy(accurcy.toString())
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Offers the system location settings screen. Returning from it does not re-run getLocation_2,
     * so the next Submit or onboarding tap triggers the lookup again.
     */
    fun showSettingsAlert() {
        val alertDialog = AlertDialog.Builder(this)

        // Setting Dialog Title
        alertDialog.setTitle("GPS settings")

        // Setting Dialog Message
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?")

        // On pressing Settings button
        alertDialog.setPositiveButton("Settings") { dialog, which ->
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivity(intent)
        }

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel") { dialog, which -> dialog.cancel() }

        // Showing Alert Message
        alertDialog.show()
    }



    /**
     * Each fix overwrites the stored coordinates, so the next request uses the latest position;
     * accuracy is left as it was.
     */
    override fun onLocationChanged(location: Location) {
        longitude = location.longitude
        latitude = location.latitude
        ResponseString.setLatitude(latitude.toString())
        ResponseString.setLongitude(longitude.toString())
    }

    @SuppressLint("NewApi")
    override fun onLocationChanged(locations: MutableList<Location>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            super.onLocationChanged(locations)
        }

    }

    /**
     * These overrides only forward to the LocationListener defaults and change no behaviour.
     */
    override fun onFlushComplete(requestCode: Int) {
        super.onFlushComplete(requestCode)
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        super.onStatusChanged(provider, status, extras)
    }

    override fun onProviderEnabled(provider: String) {
        super.onProviderEnabled(provider)
    }

    override fun onProviderDisabled(provider: String) {
        super.onProviderDisabled(provider)
    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {
        super.onPointerCaptureChanged(hasCapture)
    }

    /**
     * Unregisters the listener so the location manager no longer calls back into a destroyed
     * activity.
     */
    override fun onDestroy() {
        locationManager?.removeUpdates(this)
        super.onDestroy()
    }

    /**
     * Back goes to HomePage with FLAG_ACTIVITY_CLEAR_TOP and the extra backpage set to "home",
     * plays a slide animation and finishes this screen instead of returning to the previous one.
     */
    override fun onBackPressed() {
        val it = Intent(this@PaySprintMATM, HomePage::class.java)
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        it.putExtra("backpage", "home")
        startActivity(it)
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        finish()

    }

}
