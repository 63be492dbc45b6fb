/*
 * Screen for linking another site as a project. The typed address is accepted only when
 * Hosts.parse turns it into a host for "dashboard.example". That host is then health-checked on a
 * background thread and returned as the RESULT_HOST extra with RESULT_OK. While the check runs,
 * the progress view is shown and the add button is disabled. showError reverses both, so the user
 * can try again. An optional "prefill" extra seeds the field.
 */
package dev.dorriro.dashboard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors

/**
 * Links another site as a project. The address is health-checked before it
 * is returned to the caller.
 */
class AddProjectActivity : AppCompatActivity() {

    companion object { const val RESULT_HOST = "host" }

    private lateinit var address: EditText
    private lateinit var error: TextView
    private lateinit var checking: View
    private lateinit var add: Button
    /**
     * A single worker keeps the blocking health check off the UI thread. Repeated submits queue up
     * and run in order.
     */
    private val io = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add)
        address = findViewById(R.id.address)
        error = findViewById(R.id.error)
        checking = findViewById(R.id.checking)
        add = findViewById(R.id.add)
        findViewById<View>(R.id.back).setOnClickListener { finish() }
        add.setOnClickListener { submit() }
        // The keyboard's Go action submits just like the button. Returning true consumes it, and
        // any other action is left to the default handling.
        address.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) { submit(); true } else false
        }
        intent.getStringExtra("prefill")?.let { address.setText(it) }
    }

    private fun submit() {
        val host = Hosts.parse(address.text.toString(), "dashboard.example", false)
        if (host == null) {
            showError(getString(R.string.add_error_not_ours))
            return
        }
        error.visibility = View.GONE
        checking.visibility = View.VISIBLE
        add.isEnabled = false
        io.execute {
            val ok = HealthCheck.ok(host)
            runOnUiThread {
                // The check may finish after the user has left. This guard stops a result from
                // being set, or an error from being shown, on a closing screen.
                if (isFinishing) return@runOnUiThread
                if (!ok) {
                    showError(getString(R.string.add_error_unreachable))
                } else {
                    setResult(Activity.RESULT_OK, Intent().putExtra(RESULT_HOST, host))
                    finish()
                }
            }
        }
    }

    override fun onDestroy() {
        // shutdown rejects new tasks but lets an already queued check run to its end. The
        // UI-thread callback then relies on the isFinishing guard.
        io.shutdown()
        super.onDestroy()
    }

    fun showError(text: String) {
        error.text = text
        error.visibility = View.VISIBLE
        checking.visibility = View.GONE
        add.isEnabled = true
    }
}
