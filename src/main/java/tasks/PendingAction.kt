package tasks

/**
 * An action the main screen keeps for later; nothing sets one yet.
 */
interface PendingAction
