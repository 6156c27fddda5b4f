/*
 * Holds the admin screen's state: a hash of this device's ANDROID_ID, the chat thread list, the
 * pending invites and the current invite with its QR image. Each action launches in viewModelScope
 * and writes its result into one AdminUiState through update, so the UI always reads a single
 * consistent snapshot. Creating or deleting an invite re-fetches the pending list once the call
 * succeeds.
 */
package com.renrivio.vpn.ui.screens.admin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.Settings
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.renrivio.vpn.data.auth.AdminAccess
import com.renrivio.vpn.data.auth.AuthRepository
import com.renrivio.vpn.data.auth.Invite
import com.renrivio.vpn.data.chat.ChatClient
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Admin screen: device hash, chat list and invite management. */
@HiltViewModel
class AdminViewModel @Inject constructor(
    @ApplicationContext context: Context,
    private val auth: AuthRepository,
    private val chat: ChatClient,
) : ViewModel() {

  /**
   * Computed once at construction; a null ANDROID_ID is turned into an empty string before
   * hashing.
   */
  private val deviceHash: String = AdminAccess.sha256(
      Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty(),
  )

  private val _state = MutableStateFlow(AdminUiState(deviceHash = deviceHash))
  val state: StateFlow<AdminUiState> = _state.asStateFlow()

  /**
   * Both loads run as separate coroutines and may finish in either order; they write different
   * fields, so neither overwrites the other.
   */
  init {
    refreshPending()
    loadChats()
  }

  fun loadChats() {
    viewModelScope.launch {
      // Clears the old error so a retry does not show a stale message; the previous threads stay
      // visible while loading.
      _state.update { it.copy(threadsLoading = true, threadsError = null) }
      chat.threads()
          .onSuccess { threads -> _state.update { it.copy(threads = threads, threadsLoading = false) } }
          .onFailure { error ->
            _state.update {
              it.copy(
                  threadsLoading = false,
                  threadsError = error.message ?: "Не удалось загрузить чаты",
              )
            }
          }
    }
  }

  fun refreshPending() {
    viewModelScope.launch {
      // A failure is ignored here, so the pending list keeps its last value.
      auth.pendingInvites().onSuccess { list -> _state.update { it.copy(pending = list) } }
    }
  }

  fun createInvite() {
    // While a creation is in flight, further calls are ignored.
    if (_state.value.loading) return
    viewModelScope.launch {
      _state.update { it.copy(loading = true, error = null) }
      auth.createInvite()
          .onSuccess { invite ->
            val bitmap = withContext(Dispatchers.Default) { encodeQr(invite.code) }
            // The new invite and its QR bitmap replace any earlier ones.
            _state.update {
              it.copy(loading = false, invite = invite, qrBitmap = bitmap)
            }
            refreshPending()
          }
          .onFailure { error ->
            _state.update {
              it.copy(
                  loading = false,
                  error = error.message ?: "Не удалось создать код приглашения",
              )
            }
          }
    }
  }

  fun deleteInvite(invite: Invite) {
    // Deleting tracks in-flight ids, so different invites can be deleted at once but the same one
    // only once.
    if (invite.id in _state.value.deleting) return
    viewModelScope.launch {
      _state.update { it.copy(deleting = it.deleting + invite.id, error = null) }
      auth.deleteInvite(invite.id)
          .onSuccess {
            _state.update {
              // Removes the invite locally right away and clears it as the current invite if it
              // matches, before the server list is re-fetched.
              it.copy(
                  pending = it.pending.filter { i -> i.id != invite.id },
                  invite = it.invite?.takeIf { i -> i.id != invite.id },
                  deleting = it.deleting - invite.id,
              )
            }
            refreshPending()
          }
          .onFailure { error ->
            _state.update {
              it.copy(
                  deleting = it.deleting - invite.id,
                  error = error.message ?: "Не удалось удалить приглашение",
              )
            }
          }
    }
  }

  /**
   * Sets every pixel of a 512×512 bitmap one by one, 262,144 setPixel calls, which is why the
   * caller runs this on Dispatchers.Default.
   */
  private fun encodeQr(code: String): Bitmap {
    val bits = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 512, 512)
    val bmp = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
    for (x in 0 until 512) {
      for (y in 0 until 512) bmp.setPixel(x, y, if (bits[x, y]) Color.BLACK else Color.WHITE)
    }
    return bmp
  }
}
