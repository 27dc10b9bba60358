package vellavex.commonresources.services;

/**
 * Service of the user interface that asks the user questions.
 */
public interface IDialogService
{
	/**
	 * Asks a yes/no question.
	 * 
	 * @return true if the user answered yes
	 */
	boolean openQuestionDialog(String title, String message);
}
