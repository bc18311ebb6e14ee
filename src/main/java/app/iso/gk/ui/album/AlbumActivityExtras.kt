package app.iso.gk.ui.album
