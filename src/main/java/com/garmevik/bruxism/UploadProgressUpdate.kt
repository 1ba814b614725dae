package com.garmevik.bruxism

internal class UploadProgressUpdate(private val viewModel: BruxismViewModel) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        // Each progress tick also clears sessionNeedLogin, overriding an earlier NEED_LOGIN notice.
        viewModel._state.value = viewModel._state.value.copy(uploadProgress = progress, sessionNeedLogin = false)
    }
}
