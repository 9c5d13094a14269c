// Stand-in for the Flutter engine's task queue marker (not served by a registry).
package tasks

class TaskQueue
