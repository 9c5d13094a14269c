package app.support

class BackDispatcher
