package br.com.jallator.radios;

public final class R {
    private R() {}

    public static final class color {
		public static int fundo=0x7f020002;
		public static int laranja=0x7f020003;

		private color() {}
    }
    public static final class drawable {
        public static int fundo_botao=0x7f030000;
        public static int fundo_widget=0x7f030001;
        public static int ic_pause=0x7f030002;
        public static int ic_play=0x7f030003;
        public static int ic_stop=0x7f030004; 
		public static int logo_rede=0x7f030005;

        private drawable() {}
    }
    public static final class id {
        public static int abrir=0x7f040000;
        public static int arte=0x7f040028;
        public static int barra=0x7f04002a;
        public static int barra_arte=0x7f04002b;
        public static int barra_estado=0x7f04002c;
        public static int barra_musica=0x7f04002d; 
        public static int barra_nome=0x7f04002e;
        public static int botao=0x7f040030;
        public static int estado=0x7f040035;
        public static int genero=0x7f040037;
        public static int grade=0x7f040038;
        public static int logo=0x7f04003f;
        public static int nome=0x7f040042;
        public static int parar=0x7f040047;
        public static int tentar=0x7f040058;
        public static int tocar=0x7f04005d;

        private id() {}
	}
    public static final class layout {
		public static int activity_main=0x7f060000;
		public static int item_radio=0x7f060002;
		public static int widget=0x7f06001a;

		private layout() {}
	}
	public static final class mipmap {
		public static int ic_launcher=0x7f070000;

		private mipmap() {}
	}
	public static final class string {
		public static int widget_descricao=0x7f080023;

		private string() {}
	}
    public static final class style {
	    public static int Tema=0x7f090000;

	    private style() {}
	}
	public static final class xml {
		public static int widget_info=0x7f0b0000;

		private xml() {}
	}
}
