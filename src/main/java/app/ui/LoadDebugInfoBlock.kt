/*
 * Runs as a coroutine body. The token request blocks on the IO dispatcher, then the block resumes
 * in the calling context, where the views are updated. The fetched token is written into
 * instanceIdRef, which CopyDebugInfoClickListener also holds, so the copy button reads whatever
 * this block has stored there.
 */
package app.ui

import android.content.DialogInterface
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog

import app.debug.DebugInfoSession
import app.util.Utils

import eu.galledor.android.kaktus.R

import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging

import java.util.Date

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* Nacte ID instance a zobrazi ladici udaje v dialogu; teprve pak lze udaje zkopirovat. */
class LoadDebugInfoBlock(
        private val progressBar: ProgressBar,
        private val dialog: AlertDialog,
        private val session: DebugInfoSession,
        private val instanceIdRef: Ref.ObjectRef<Any?>,
        private val lastRefresh: Long,
        private val subscribed: Boolean,
        private val title: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Tasks.await must not run on the main thread, hence the IO dispatcher; a failed token
        // task throws out of this block, and the dialog stays in its loading state.
        val instanceId = withContext(Dispatchers.IO) {
            Tasks.await(FirebaseMessaging.getInstance().token)
        }
        instanceIdRef.element = instanceId
        dialog.setMessage(session.context.getString(R.string.dialog_debug_info_message,
                instanceId, Utils.formatDate(session.context, Date(lastRefresh)), subscribed))
        progressBar.visibility = View.GONE
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
        val copyButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        copyButton.setOnClickListener(
                CopyDebugInfoClickListener(instanceIdRef, lastRefresh, subscribed, copyButton, title))
    }
}
